package app.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads back the floats a SpoolWriter spooled, in the native byte order they were written in.
 * Reads go through a window of 65536 floats, so walking the samples in order reads the file once.
 * The channel belongs to the SpoolWriter, which closes it on release.
 */
public final class SpoolReader implements SampleSource {
    public final int count;
    public final FileChannel channel;
    private final ByteBuffer window = ByteBuffer.allocateDirect(65536 * 4).order(ByteOrder.nativeOrder());
    private FloatBuffer floats = window.asFloatBuffer();
    private int windowStart;
    private int windowSize;

    public SpoolReader(int count, FileChannel channel) {
        this.count = count;
        this.channel = channel;
    }

    @Override
    public float get(int index) throws IOException {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("index " + index + " of " + count);
        }
        if (index < windowStart || index >= windowStart + windowSize) {
            fill(index);
        }
        return floats.get(index - windowStart);
    }

    @Override
    public int size() {
        return count;
    }

    private void fill(int index) throws IOException {
        int wanted = Math.min(window.capacity() / 4, count - index);
        window.clear();
        window.limit(wanted * 4);
        long position = (long) index * 4;
        while (window.hasRemaining()) {
            int read = channel.read(window, position + window.position());
            if (read < 0) {
                throw new IOException("spool ended early");
            }
        }
        window.flip();
        floats = window.asFloatBuffer();
        windowStart = index;
        windowSize = wanted;
    }
}
