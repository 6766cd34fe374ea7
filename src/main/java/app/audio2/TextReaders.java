// Thin facade over kotlin-stdlib (kotlin.io.TextStreamsKt).
package app.audio2;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

public final class TextReaders {
    private TextReaders() {}

    public static String readText(Reader reader) { return TextStreamsKt.readText(reader); }
}
