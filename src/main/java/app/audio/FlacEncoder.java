package app.audio;

import kotlin.ranges.RangesKt;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.Charsets;

public abstract class FlacEncoder {

    /**
     * Writes mono 24-bit FLAC at 44.1 kHz in fixed 4096-sample blocks, using only fixed
     * predictors. An empty source gives a header-only file with zero total samples.
     */
    public static void encodeFlac(SampleSource source, File out) throws IOException, IllegalAccessException, InvocationTargetException {
        int count = source.size();
        int[] frame = new int[4096];
        BufferedOutputStream bufferedOut = new BufferedOutputStream(new FileOutputStream(out), 8192);
        try {
            OutputStream os = bufferedOut;
            byte[] magic = "fLaC".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(magic, "getBytes(...)");
            os.write(magic);

            // Streaminfo block (4096-sample fixed blocks, mono, 24-bit, 44.1 kHz),
            // placed last in the metadata chain.
            BitWriter streamInfo = new BitWriter();
            streamInfo.writeBits(1, 1L);      // last metadata block
            streamInfo.writeBits(7, 0L);     // type=STREAMINFO
            // 34 bytes: 16+16+24+24+20+3+5+36 bits plus 128 for the MD5 make 272 bits.
            streamInfo.writeBits(24, 34L);   // length
            streamInfo.writeBits(16, 4096L);  // min block size
            streamInfo.writeBits(16, 4096L);  // max block size
            streamInfo.writeBits(24, 0L);    // min frame size (unknown)
            streamInfo.writeBits(24, 0L);    // max frame size (unknown)
            streamInfo.writeBits(20, 44100); // sample rate
            streamInfo.writeBits(3, 0L);     // channels - 1 (mono)
            streamInfo.writeBits(5, 23L);    // bits per sample - 1 (24-bit)
            streamInfo.writeBits(36, (long) count); // total samples
            streamInfo.writeBits(64, 0L);    // md5 (unknown)
            streamInfo.writeBits(64, 0L);
            os.write(streamInfo.toByteArray());

            // Frames.
            int frameNum = 0;
            for (int pos = 0; pos < count; pos += 4096) {
                // The last block can be short, so 10000 samples make frames of 4096, 4096 and
                // 1808.
                int blockSize = Math.min(4096, count - pos);
                for (int i = 0; i < blockSize; i++) {
                    // 8388607 is the largest signed 24-bit value.
                    frame[i] = MathKt.roundToInt(RangesKt.coerceIn(source.get(pos + i), -1.0f, 1.0f) * 8388607);
                }

                BitWriter header = new BitWriter();
                header.writeBits(16, 65528L);          // fixed-blocksize frame sync, reserved 0
                header.writeBits(4, blockSize == 4096 ? 12L : 7L); // blockSize code (0xC=4096, 0x7=16-bit blockSize-1 at header end)
                header.writeBits(4, 9);                 // sample rate: 44.1 kHz
                header.writeBits(4, 0L);                // channel assignment: 1 independent channel
                header.writeBits(3, 6L);                // bits per sample (6 = 24-bit)
                header.writeBits(1, 0L);                // reserved
                long frameNumber = (long) frameNum;
                if (frameNumber < 128L) {
                    header.writeBits(8, frameNumber);
                } else {
                    // Frame numbers use FLAC's UTF-8-style coding. For example, 200 takes two
                    // bytes, 0xC3 then 0x88, since 200 = 3*64 + 8.
                    int bytes = frameNumber < 2048L ? 2 : frameNumber < 65536L ? 3 : (frameNumber < 2097152L ? 4 : (frameNumber < 67108864L ? 5 : 6));
                    int first = (255 << (8 - bytes)) & 255 | (int) (frameNumber >>> (bytes - 1) * 6);
                    header.writeBits(8, (long) first);
                    for (int shift = bytes - 2; shift > -1; shift += -1) {
                        header.writeBits(8, (long) ((int) ((frameNumber >>> shift * 6) & 63) | 128));
                    }
                }
                // Only a short frame carries its size, as blockSize-1 in 16 bits, so 1808 is written as
                // 1807.
                if (blockSize != 4096) header.writeBits(16, (long) (blockSize - 1));

                byte[] headerBytes = header.toByteArray();
                // CRC-8 over the header.
                int crc8 = 0;
                int headerLength = headerBytes.length;
                for (int i = 0; i < headerLength; i++) {
                    // CRC-8 starts at 0 and covers the header bytes only.
                    crc8 = CRC8[crc8 ^ (headerBytes[i] & 255)];
                }

                BitWriter frameBits = new BitWriter();
                for (byte b : headerBytes) frameBits.writeBits(8, (long) (b & 255));
                frameBits.writeBits(8, (long) crc8);

                // Single subframe, channel 0.
                writeSubframe(frameBits, frame, blockSize);

                byte[] frameBytes = frameBits.toByteArray();
                // CRC-16 over the whole frame, appended big-endian.
                int crc16 = 0;
                int frameLength = frameBytes.length;
                for (int i = 0; i < frameLength; i++) {
                    // CRC-16 starts at 0 and covers header, CRC-8 and subframe, but not itself.
                    crc16 = (CRC16[(crc16 >> 8) ^ (frameBytes[i] & 255)] ^ (crc16 << 8)) & 65535;
                }
                os.write(frameBytes);
                os.write(crc16 >> 8);
                os.write(crc16 & 255);

                frameNum++;
            }
        } catch (Throwable e) {
            // The stream is closed on both the failing and normal paths, and the failure is
            // rethrown.
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(bufferedOut, e);
            }
        }
        CloseableKt.closeFinally(bufferedOut, null);
    }
    /**
     * Picks one fixed predictor order and Rice parameter k for the whole block, with a single
     * partition.
     */
    public static void writeSubframe(BitWriter writer, int[] frame, int blockSize) {
        // Try fixed predictors order 0..4; keep the lowest estimated bit cost.
        int bestOrder = 0;
        int bestK = 0;
        long bestCost = Long.MAX_VALUE;
        // Each order needs that many warm-up samples, so a 1-sample block tries only order 0.
        int maxOrder = Math.min(4, blockSize - 1);
        for (int predictorOrder = 0; predictorOrder <= maxOrder; predictorOrder++) {
            long sum = 0L;
            for (int i = predictorOrder; i < blockSize; i++) {
                sum += (long) Math.abs(predictResidual(frame, i, predictorOrder));
            }
            int denom = Math.max(1, blockSize - predictorOrder);
            double mean = (double) sum / (double) denom;
            // k is 0 when the mean residual is below 1, and never above 14.
            int k = mean < 1.0 ? 0 : Math.min(14, (int) Math.floor(MathKt.log2(mean)));
            // Estimated bits are k+1 per residual for the stop bit and low bits, 24 per warm-up
            // sample, and sum>>k for the unary quotients.
            long cost = (long) (blockSize - predictorOrder) * (long) (k + 1) + (long) predictorOrder * 24L + (sum >> k);
            if (cost < bestCost) {
                bestCost = cost;
                bestOrder = predictorOrder;
                bestK = k;
            }
        }
        int order = bestOrder;
        int k = bestK;

        // FIXED subframe header: zero pad bit, 6-bit type 001xxx (8 | order), no wasted bits.
        // Warm-up samples follow as 24-bit values.
        writer.writeBits(1, 0L);
        writer.writeBits(6, (long) (8 | order));
        writer.writeBits(1, 0L);
        for (int i = 0; i < order; i++) {
            // Warm-up samples are masked to 24-bit two's complement.
            writer.writeBits(24, (long) frame[i] & 16777215L);
        }

        writer.writeBits(2, 0L);  // RICE residual coding method
        writer.writeBits(4, 0L);  // partition order 0

        long maxAbsRes = 0L;
        for (int i = order; i < blockSize; i++) {
            long residual = predictResidual(frame, i, order);
            long magnitude = Math.abs(residual);
            if (magnitude > maxAbsRes) maxAbsRes = magnitude;
        }
        long largest = maxAbsRes << 1; // largest zigzag-coded residual
        // Escape to verbatim residuals (parameter 15) when the largest Rice quotient would exceed 4096.
        if ((largest >> k) > 4096L) {
            int residualBits = 1;
            // Finds the smallest residualBits with 2^(residualBits-1) > maxAbsRes, so residualBits-bit two's complement holds
            // every residual. For example, 100 gives residualBits 8. residualBits is capped at 31.
            while (residualBits < 31) { if (((1L << (residualBits - 1))) > maxAbsRes) break; residualBits++; }
            writer.writeBits(4, 15L);
            writer.writeBits(5, residualBits);
            for (int i = order; i < blockSize; i++) {
                long residual = predictResidual(frame, i, order);
                writer.writeBits(residualBits, residual & ((1L << residualBits) - 1L));
            }
            return;
        }

        writer.writeBits(4, k);

        for (int i = order; i < blockSize; i++) {
            long residual = predictResidual(frame, i, order);
            // Zigzag keeps values non-negative for Rice coding, so 3 becomes 6 and -3 becomes 5.
            long zigzag = residual >= 0L ? residual << 1 : ((-residual) << 1) - 1L;
            long quotient = zigzag >>> k;
            // The quotient is coded in unary as quotient zeros then a one, followed by the k low bits.
            for (long b = 0; b < quotient; b++) writer.writeBits(1, 0L);
            writer.writeBits(1, 1L);
            if (k > 0) writer.writeBits(k, zigzag & ((1L << k) - 1L));
        }
    }
    /**
     * Fixed FLAC predictors of order 0 to 4, where any order above 3 uses the fourth-order
     * formula. Long arithmetic is needed because order 4 can reach 16 times the 24-bit range.
     */
    public static long predictResidual(int[] frame, int i, int order) {
        long residual;
        switch (order) {
            default: {
                residual = ((long) frame[i] - 4L * (long) frame[i - 1]) + 6L * (long) frame[i - 2] - 4L * (long) frame[i - 3] + (long) frame[i - 4];
                return residual;
            }
            case 3: {
                residual = ((long) frame[i] - 3L * (long) frame[i - 1]) + 3L * (long) frame[i - 2] - (long) frame[i - 3];
                return residual;
            }
            case 2: {
                residual = ((long) frame[i] - 2L * (long) frame[i - 1]) + (long) frame[i - 2];
                return residual;
            }
            case 1: {
                residual = (long) frame[i] - (long) frame[i - 1];
                return residual;
            }
            case 0: 
        }
        residual = (long) frame[i];
        return residual;
    }
    public static final int[] CRC8;
    public static final int[] CRC16;

    static {
        // Both tables are MSB-first, CRC8 for polynomial 0x07 and CRC16 for 0x8005, as FLAC
        // specifies.
        int[] rows = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int k = 0; k < 8; k++) {
                boolean hi = (crc & 0x80) != 0;
                crc = (crc << 1) & 0xff;
                if (hi) crc ^= 0x07;
            }
            rows[i] = crc;
        }
        CRC8 = rows;
        int[] table16 = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i << 8;
            for (int k = 0; k < 8; k++) {
                boolean hi = (crc & 0x8000) != 0;
                crc = (crc << 1) & 0xffff;
                if (hi) crc ^= 0x8005;
            }
            table16[i] = crc;
        }
        CRC16 = table16;
    }
}
