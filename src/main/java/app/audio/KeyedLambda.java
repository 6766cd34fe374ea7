/*
 * One-argument function whose kind picks the behavior and whose first and second fields hold the
 * values it works on. Kinds 0 and 1 are predicates on a key: the key is looked up in a
 * DownloadEngine's items, and the found Spec's group is compared with another Spec's group or with
 * a group string. Kind 2 turns one byte of an array into a character, and any other kind forwards
 * a line of output to the main thread.
 */
package app.audio;


import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;

public final class KeyedLambda extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public KeyedLambda(int kind, Object first, Object second) {
        super(1);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object arg) {
        switch(this.kind) {
            case 0: {
                String key = (String)arg;
                Intrinsics.checkNotNullParameter(key, "it");
                // A key missing from items makes checkNotNull throw rather than the predicate
                // returning false.
                Object found = ((DownloadEngine)first).items.get(key);
                Intrinsics.checkNotNull(found);
                return Intrinsics.areEqual(((Spec)found).group, ((Spec)second).group);
            }
            case 1: {
                String key = (String)arg;
                Intrinsics.checkNotNullParameter(key, "it");
                Object found = ((DownloadEngine)first).items.get(key);
                Intrinsics.checkNotNull(found);
                return Intrinsics.areEqual(((Spec)found).group, ((String)second));
            }
            case 2: {
                // decodes the single byte at the given offset
                int offset = ((Number)arg).intValue();
                Charset charset = (Charset)second;
                Intrinsics.checkNotNullExpressionValue(charset, "$cp");
                // offset must point inside the byte array; the result is the first character of
                // the one-byte string decoded with the given charset.
                return new String((byte[])first, offset, 1, charset).charAt(0);
            }
            default: {
                String line = (String)arg;
                Intrinsics.checkNotNullParameter(line, "line");
                // Each output line is posted to the main thread together with its engine and the
                // callback from second.
                MainThread.runOnMain(new ProcessOutputHandler(((VoiceEngine)first), ((kotlin.jvm.internal.Ref.ObjectRef)second), line, 1));
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
