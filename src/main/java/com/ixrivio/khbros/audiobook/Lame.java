package com.ixrivio.khbros.audiobook;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * The app's MP3 encoder: mono float samples in, constant-bitrate MP3 out. It hands on to the
 * pure-Java LAME port de.sciss:jump3r. Failures give null or false, never an exception.
 */
public final class Lame {
    public static final Lame INSTANCE = new Lame();

    private Lame() {
    }

    /** Encodes samples (-1..1) at sampleRate Hz and bitrate kbps; null when encoding fails. */
    public byte[] encode(float[] samples, int sampleRate, int bitrate) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Session session = new Session(sampleRate, bitrate, out);
            session.write(FloatBuffer.wrap(samples));
            session.finish();
            return out.toByteArray();
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Encodes count floats in native byte order from the spool file at pcmPath and appends the MP3
     * to outPath, after whatever the file already holds (an ID3 tag). False when it fails.
     */
    public boolean encodeFile(String pcmPath, int count, int sampleRate, int bitrate, String outPath) {
        try (RandomAccessFile in = new RandomAccessFile(pcmPath, "r");
             OutputStream out = new BufferedOutputStream(new FileOutputStream(outPath, true), 1 << 16)) {
            FileChannel channel = in.getChannel();
            Session session = new Session(sampleRate, bitrate, out);
            ByteBuffer bytes = ByteBuffer.allocate(65536 * 4).order(ByteOrder.nativeOrder());
            long position = 0;
            int left = count;
            while (left > 0) {
                bytes.clear();
                bytes.limit(Math.min(left, 65536) * 4);
                while (bytes.hasRemaining()) {
                    if (channel.read(bytes, position + bytes.position()) < 0) {
                        return false;
                    }
                }
                bytes.flip();
                position += bytes.limit();
                left -= bytes.limit() / 4;
                session.write(bytes.asFloatBuffer());
            }
            session.finish();
            return true;
        } catch (Exception | OutOfMemoryError e) {
            return false;
        }
    }

    /** One encoder run: floats become 16-bit little-endian PCM, fed to LAME in its chunk size. */
    private static final class Session {
        private final LameEncoder encoder;
        private final OutputStream out;
        private final byte[] pcm;
        private final byte[] mp3;
        private int filled;

        Session(int sampleRate, int bitrate, OutputStream out) {
            AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
            this.encoder = new LameEncoder(format, bitrate, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
            this.out = out;
            this.pcm = new byte[Math.max(2, encoder.getPCMBufferSize() & ~1)];
            this.mp3 = new byte[Math.max(encoder.getMP3BufferSize(), pcm.length)];
        }

        void write(FloatBuffer samples) throws IOException {
            while (samples.hasRemaining()) {
                float sample = Math.max(-1.0f, Math.min(1.0f, samples.get()));
                int value = Math.round(sample * 32767);
                pcm[filled++] = (byte) value;
                pcm[filled++] = (byte) (value >> 8);
                if (filled == pcm.length) {
                    flush();
                }
            }
        }

        void finish() throws IOException {
            flush();
            int written = encoder.encodeFinish(mp3);
            out.write(mp3, 0, written);
            encoder.close();
        }

        private void flush() throws IOException {
            if (filled > 0) {
                int written = encoder.encodeBuffer(pcm, 0, filled, mp3);
                out.write(mp3, 0, written);
                filled = 0;
            }
        }
    }
}
