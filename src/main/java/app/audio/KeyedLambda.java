package app.audio;

import android.os.Handler;

import java.nio.charset.Charset;

public final class KeyedLambda extends j1.g_2 implements i1.l_2 {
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
    public final Object b(Object arg) {
        Object second = this.second;
        Object first = this.first;
        switch(this.kind) {
            case 0: {
                String key = (String)arg;
                j1.f_2.e("it", key);
                // Takes the Spec stored under key and compares its group with the group of the
                // Spec passed as second.
                Object found = ((DownloadEngine)first).items.get(key);
                j1.f_2.b(found);
                return j1.f_2.a(((Spec)found).group, ((Spec)second).group);
            }
            case 1: {
                String key = (String)arg;
                j1.f_2.e("it", key);
                Object found = ((DownloadEngine)first).items.get(key);
                j1.f_2.b(found);
                // Same lookup, but compares against a plain group name passed as second.
                return j1.f_2.a(((Spec)found).group, ((String)second));
            }
            case 2: {
                // decodes the single byte at the given offset
                int offset = ((Number)arg).intValue();
                Charset charset = (Charset)second;
                j1.f_2.d("$cp", charset);
                // Only this one byte is decoded. A multi-byte charset sees an incomplete sequence
                // here and yields a replacement character, not a real character.
                return new String((byte[])first, offset, 1, charset).charAt(0);
            }
            default: {
                String line = (String)arg;
                j1.f_2.e("line", line);
                Handler handler = EventBus.mainHandler;
                // Each output line is posted through EventBus together with its engine and the
                // callback from second.
                EventBus.post(new ProcessOutputHandler(((VoiceEngine)first), ((j1.l_2)second), line, 1));
                return Z0.e.c;
            }
        }
    }
}
