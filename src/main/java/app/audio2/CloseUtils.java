// Thin facade over kotlin-stdlib (kotlin.io.CloseableKt).
package app.audio2;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class CloseUtils {
    private CloseUtils() {}

    public static void close(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }
}
