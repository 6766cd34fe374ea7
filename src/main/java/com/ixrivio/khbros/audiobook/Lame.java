/*
 * Each encoding run builds its own Session. Its constructor wires the jump3r modules to one
 * another and sets up mono constant-bitrate encoding. write clamps floats to 16-bit values, flush
 * hands each full block of 16384 to LAME, and finish encodes the partial block, flushes LAME and
 * closes it. Every LAME result goes through emit to the output stream. encode gathers the MP3 in
 * memory, while encodeFile streams floats from a spool file in blocks of 65536 and appends to the
 * output file.
 */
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

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * The app's MP3 encoder: mono float samples in, constant-bitrate MP3 out. It drives the encoder
 * classes of the pure-Java LAME port de.sciss:jump3r directly, since its wrapper class needs the
 * Java SE sound API, which Android lacks. Failures give null or false, never an exception.
 */
public final class Lame {
    /**
     * The one shared instance keeps no state between calls; each call makes its own Session.
     */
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
            // The buffer has room for 65536 floats of 4 bytes each, read in native byte order.
            ByteBuffer bytes = ByteBuffer.allocate(65536 * 4).order(ByteOrder.nativeOrder());
            long position = 0;
            int left = count;
            while (left > 0) {
                bytes.clear();
                // Each pass reads min(left, 65536) floats. For count 100000 that is 65536 floats
                // (262144 bytes), then 34464.
                bytes.limit(Math.min(left, 65536) * 4);
                while (bytes.hasRemaining()) {
                    // The read is positional, at the block start plus what is already read, so
                    // short reads resume where they stopped. A file shorter than count floats ends
                    // with false.
                    if (channel.read(bytes, position + bytes.position()) < 0) {
                        return false;
                    }
                }
                bytes.flip();
                position += bytes.limit();
                left -= bytes.limit() / 4;
                // The float view takes its byte order from bytes, so it reads native-order floats.
                session.write(bytes.asFloatBuffer());
            }
            session.finish();
            return true;
        } catch (Exception | OutOfMemoryError e) {
            return false;
        }
    }

    /** One encoder run: floats become 16-bit samples, fed to LAME in chunks of 16384. */
    private static final class Session {
        /**
         * LAME's quality scale runs from 0 (best) to 9 (fastest), so 5 sits in the middle.
         */
        private static final int QUALITY_MIDDLE = 5;
        private final de.sciss.jump3r.mp3.Lame lame = new de.sciss.jump3r.mp3.Lame();
        private final LameGlobalFlags flags;
        private final OutputStream out;
        private final int[] pcm = new int[16384];
        /**
         * This is the output room for one LAME call; every call writes into it from offset 0.
         */
        private final byte[] mp3 = new byte[32768];
        /**
         * This is the number of samples in pcm not yet passed to LAME, from 0 to 16384.
         */
        private int filled;

        Session(int sampleRate, int bitrate, OutputStream out) {
            BitStream bits = new BitStream();
            Presets presets = new Presets();
            QuantizePVT quantizePvt = new QuantizePVT();
            Quantize quantize = new Quantize();
            VBRTag vbrTag = new VBRTag();
            Version version = new Version();
            ID3Tag id3 = new ID3Tag();
            Reservoir reservoir = new Reservoir();
            Takehiro takehiro = new Takehiro();
            MPGLib mpg = new MPGLib();
            Interface decoder = new Interface();
            Common common = new Common();
            GainAnalysis gain = new GainAnalysis();
            // Wires each jump3r module to the modules it calls; lame_init below runs with these
            // links in place.
            lame.setModules(gain, bits, presets, quantizePvt, quantize, vbrTag, version, id3, mpg);
            bits.setModules(gain, mpg, version, vbrTag);
            id3.setModules(bits, version);
            presets.setModules(lame);
            quantize.setModules(bits, reservoir, quantizePvt, takehiro);
            quantizePvt.setModules(takehiro, reservoir, lame.enc.psy);
            reservoir.setModules(bits);
            takehiro.setModules(quantizePvt);
            vbrTag.setModules(lame, bits, version);
            mpg.setModules(decoder, common);
            decoder.setModules(vbrTag, common);

            flags = lame.lame_init();
            flags.num_channels = 1;
            flags.in_samplerate = sampleRate;
            flags.mode = MPEGMode.MONO;
            // Below 32000 Hz the bitrate is capped at 160 kbps: 22050 Hz with 192 gives 160, while
            // 44100 Hz with 192 keeps 192.
            flags.brate = sampleRate < 32000 ? Math.min(bitrate, 160) : bitrate;
            flags.quality = QUALITY_MIDDLE;
            id3.id3tag_init(flags);
            // Turning automatic ID3 writing off keeps LAME from adding a tag of its own to the
            // stream.
            flags.write_id3tag_automatic = false;
            // A negative result means LAME rejects the settings. The exception reaches encode or
            // encodeFile, which return null or false.
            if (lame.lame_init_params(flags) < 0) {
                throw new IllegalArgumentException("parameters not supported by LAME");
            }
            this.out = out;
        }

        void write(FloatBuffer samples) throws IOException {
            while (samples.hasRemaining()) {
                float sample = Math.max(-1.0f, Math.min(1.0f, samples.get()));
                // lame_encode_buffer_int divides by 65536, so LAME sees the 16-bit value
                pcm[filled++] = Math.round(sample * 32767) << 16;
                if (filled == pcm.length) {
                    flush();
                }
            }
        }

        void finish() throws IOException {
            flush();
            // flush runs first so the partial block is encoded before LAME emits its remaining
            // frames; lame_close comes after that.
            emit(lame.lame_encode_flush(flags, mp3, 0, mp3.length));
            lame.lame_close(flags);
        }

        private void flush() throws IOException {
            if (filled > 0) {
                // The same pcm array is passed as both the left and right input.
                emit(lame.lame_encode_buffer_int(flags, pcm, pcm, filled, mp3, 0, mp3.length));
                filled = 0;
            }
        }

        private void emit(int written) throws IOException {
            // Negative LAME codes become an IOException, which encode and encodeFile turn into
            // null or false.
            if (written < 0) {
                throw new IOException("LAME error " + written);
            }
            out.write(mp3, 0, written);
        }
    }
}
