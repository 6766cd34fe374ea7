package app.buffers;

import java.util.Arrays;

/**
 * A float array that grows as samples are appended. data may be longer than size; only the first
 * size values are filled.
 */
public final class GrowableFloats {
    public float[] data = new float[0];
    public int size;

    /** Appends source[from, to); an empty or reversed range appends nothing. */
    public void append(float[] source, int from, int to) {
        int count = to - from;
        if (count <= 0) {
            return;
        }
        if (size + count > data.length) {
            data = Arrays.copyOf(data, Math.max(size + count, data.length * 2));
        }
        System.arraycopy(source, from, data, size, count);
        size += count;
    }
}
