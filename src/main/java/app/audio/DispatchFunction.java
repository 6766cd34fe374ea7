/*
 * Holds several one-argument lambdas in a single class. invoke switches on the kind fixed at
 * construction and casts the argument and the target to the types that kind expects, so a
 * mismatched pair fails with ClassCastException. Kinds 1 and 4 are predicates over JSON objects by
 * their "id" string, and kind 0 reads a char from a byte array. Kinds 2 and 3 perform side effects
 * and return Unit, kind 5 renders an element as text, and any other kind calls a stored Function0.
 */
package app.audio;

import kotlin.text.StringsKt;
import android.graphics.Canvas;

import java.util.Set;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * One class carries several one-argument behaviours, chosen by kind. The type of target depends on
 * kind.
 */
public final class DispatchFunction extends Lambda implements Function1 {
    /**
     * Selects the branch in invoke; any value outside 0 to 5, negatives included, reaches the
     * default branch.
     */
    public final int kind;
    public final Object target;

    public DispatchFunction(int kind, Object target) {
        super(1);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object argument) {
        int offset;
        String id;
        byte high;
        byte low;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                // little-endian 16-bit char at the given offset
                offset = ((Number) argument).intValue();
                // offset + 1 must lie inside the array, otherwise an
                // ArrayIndexOutOfBoundsException is thrown. For example, bytes {0x41, 0x00} at
                // offset 0 give 'A'.
                low = ((byte[]) target)[offset];
                high = ((byte[]) target)[offset + 1];
                return (char) ((low & 255) | ((high & 255) << 8));
            case 1:
                JSONObject item = (JSONObject) argument;
                Intrinsics.checkNotNullParameter(item, "it");
                id = JsonExtensionsKt.getStringOrEmpty(item, "id");
                // A case-sensitive prefix test on the id: target "ch" matches id "ch3" but not
                // "Ch3".
                return Boolean.valueOf(StringsKt.startsWith(id, (String) target, false));
            case 2:
                String line = (String) argument;
                Intrinsics.checkNotNullParameter(line, "line");
                ObjectRef processHolder = (ObjectRef) target;
                // Kind 2 hands each line to the event bus, wrapped together with the process
                // holder.
                MainThread.runOnMain(new EventDispatchTask(3, processHolder, line));
                return Unit.INSTANCE;
            case 3:
                Canvas canvas = (Canvas) argument;
                Intrinsics.checkNotNullParameter(canvas, "it");
                // Draws onto the supplied canvas with fixed numeric arguments, the target as the
                // caption style and an empty list.
                VideoExporter.instance.drawFrame(canvas, 256.0f, 144.0f, 3.0d, (CaptionStyle) target, 0.6f, EmptyList.INSTANCE);
                return Unit.INSTANCE;
            case 4:
                JSONObject entry = (JSONObject) argument;
                Intrinsics.checkNotNullParameter(entry, "it");
                id = JsonExtensionsKt.getStringOrEmpty(entry, "id");
                // An exact membership test, unlike kind 1's prefix test.
                return Boolean.valueOf(((Set) target).contains(id));
            case 5:
                String text = "(this Collection)";
                // A reference comparison, so only the target object itself prints as the
                // placeholder, and a collection that contains itself does not recurse. Every other
                // element goes through String.valueOf, so null prints as "null".
                if (argument != target) {
                    text = String.valueOf(argument);
                }
                return text;
            default:
                // The argument is only checked for null and is otherwise ignored; the stored
                // Function0's result is returned unchanged.
                Intrinsics.checkNotNullParameter(argument, "it");
                return ((Function0) target).invoke();
        }
    }
}
