/*
 * Two blocking read helpers for an InputStream. readAll copies 4096-byte chunks until end of
 * stream and returns all of the bytes. readFully keeps reading into buffer at offset until length
 * bytes arrive or the stream ends.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamUtils {
    public static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer, 0, 4096);
            if (read < 0) {
                return out.toByteArray();
            }
            out.write(buffer, 0, read);
        }
    }

    public static int readFully(InputStream inputStream, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            // A read that returns 0 just loops again.
            int read = inputStream.read(buffer, offset + total, length - total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        // The result is below length only when the stream ended early.
        return total;
    }
}
