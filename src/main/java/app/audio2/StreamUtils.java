// Thin facade over kotlin-stdlib (kotlin.io.ByteStreamsKt).
package app.audio2;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

public final class StreamUtils {
    private StreamUtils() {}

    public static long copy(InputStream input, OutputStream output, int bufferSize) { return ByteStreamsKt.copyTo(input, output, bufferSize); }

    public static long copy(InputStream input, OutputStream output) { return ByteStreamsKt.copyTo(input, output, 8192); }

    public static byte[] readAllBytes(InputStream input) { return ByteStreamsKt.readBytes(input); }
}
