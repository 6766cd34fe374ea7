package app.audio;

/**
 * Thrown by an export that sees a cancel request, so the caller reports "cancelled" rather than
 * an error.
 */
public final class CancelledException extends Exception {
    public CancelledException() {
        super("cancelled");
    }
}
