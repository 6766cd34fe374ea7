package app.audio;

import java.util.Arrays;

/**
 * Collects bits most significant first, as FLAC headers and Rice codes are written. toByteArray
 * pads a partial last byte with zero bits.
 */
public final class BitWriter {
    private byte[] bytes = new byte[256];
    private int length;
    // Bits waiting for a whole byte, kept in the low bitCount bits of pending.
    private int pending;
    private int bitCount;

    /** Writes the low count bits of value (0 to 64), highest first. */
    public void writeBits(int count, long value) {
        for (int bit = count - 1; bit >= 0; bit--) {
            pending = (pending << 1) | (int) ((value >>> bit) & 1L);
            bitCount++;
            if (bitCount == 8) {
                if (length == bytes.length) {
                    bytes = Arrays.copyOf(bytes, bytes.length * 2);
                }
                bytes[length++] = (byte) pending;
                pending = 0;
                bitCount = 0;
            }
        }
    }

    public byte[] toByteArray() {
        byte[] out = Arrays.copyOf(bytes, length + (bitCount > 0 ? 1 : 0));
        if (bitCount > 0) {
            out[length] = (byte) (pending << (8 - bitCount));
        }
        return out;
    }
}
