/*
 * Wraps a file stream so that reading stops after a byte budget, reporting end of stream once
 * remaining reaches zero. Each read and skip subtracts only what the underlying stream actually
 * delivered, so a short read costs only its real length. available never reports more than the
 * bytes left.
 */
package app.audio;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

// Reads at most a fixed number of bytes from the underlying stream.
public final class LimitedInputStream extends FilterInputStream {
    public long remaining;

    public LimitedInputStream(FileInputStream in, long remaining) {
        super(in);
        this.remaining = remaining;
    }

    @Override
    public final int available() throws IOException {
        // The cast is in range even when remaining exceeds Integer.MAX_VALUE, because the minimum
        // cannot exceed the int from super.available().
        return (int) Math.min(super.available(), this.remaining);
    }

    @Override
    public final int read() throws IOException {
        if (this.remaining <= 0) {
            return -1;
        }
        int returnVal = super.read();
        if (returnVal >= 0) {
            this.remaining--;
        }
        return returnVal;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        if (this.remaining <= 0) {
            return -1;
        }
        // The request is clipped to the bytes left: with 10 left and len 4096, at most 10 are
        // read, and the following call returns -1.
        int read = super.read(b, off, (int) Math.min(len, this.remaining));
        if (read > 0) {
            this.remaining -= read;
        }
        return read;
    }

    @Override
    public final long skip(long n) throws IOException {
        long skipped = super.skip(Math.min(n, this.remaining));
        if (skipped > 0) {
            this.remaining -= skipped;
        }
        return skipped;
    }

    @Override
    public final boolean markSupported() {
        return false;
    }
}
