/*
 * Loads an audio file as mono float samples at a chosen rate, and writes mono PCM WAV files.
 * loadSamples first tries its own RIFF parser on names ending in .wav, reading only a prefix
 * through readWavPrefix when a time limit is given. If that parse throws or finds a format code
 * other than 1 or 3, it decodes with MediaExtractor and MediaCodec instead. Both paths average the
 * channels into one value per frame, and the result always passes through resample, a
 * windowed-sinc converter. writeWav streams a SampleSource into a file with a 44-byte header by
 * way of a temporary file, and writeArrayWav wraps a float array for it.
 */
package app.audio2;

import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.audio.SampleBuffer;
import app.audio.SampleSource;
import kotlin.Pair;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;

public abstract class AudioFiles {
    /**
     * Returns mono samples converted from the file's rate to targetRate. A maxSeconds above zero
     * limits how much is read, and zero or less reads everything. The limit is approximate: the
     * WAV path keeps the whole prefix readWavPrefix returns, and the decoder path stops at the
     * first output buffer that reaches the limit, so extra samples may remain.
     */
    public static float[] loadSamples(File file, double targetRate, double maxSeconds) throws IOException {
        Integer trackIndex;
        byte[] bytes;
        Charset charset;
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        Pair samplesAndRate = null;
        // Any exception in the hand parser is swallowed by the catch below and leaves
        // samplesAndRate null, which selects the decoder path. Examples are reading past the
        // buffer, or dividing by a zero channel count when a data chunk comes before fmt.
        if (StringsKt.endsWith(name, ".wav", true)) {
            try {
                if (maxSeconds > 0.0d) {
                    bytes = readWavPrefix(file, maxSeconds);
                } else {
                    bytes = FilesKt.readBytes(file);
                }
                ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                Charset headerCharset = Charsets.UTF_8;
                // The header checks need at least twelve bytes; a shorter file throws inside the
                // try and falls back.
                if (new String(bytes, 0, 4, headerCharset).equals("RIFF")) {
                    charset = headerCharset;
                    if (new String(bytes, 8, 4, charset).equals("WAVE")) {
                        int offset = 12;
                        int format = 0;
                        int channels = 0;
                        int sampleRate = 0;
                        int bitsPerSample = 0;
                        // Walks the chunks after the twelve-byte RIFF header. The loop ends when a
                        // chunk header would not fit, on the pass after the data chunk has been
                        // converted, or on a negative size.
                        while (true) {
                            int dataStart = offset + 8;
                            if (dataStart > bytes.length || samplesAndRate != null) {
                                break;
                            }
                            String chunkId = new String(bytes, offset, 4, charset);
                            int chunkSize = buffer.getInt(offset + 4);
                            if (chunkId.equals("fmt ")) {
                                // Fields sit at fixed distances from the chunk start: format at
                                // +8, channels at +10, rate at +12 and bits at +22. The mask reads
                                // the format code unsigned, so the extensible marker appears as
                                // 65534.
                                format = buffer.getShort(dataStart) & 65535;
                                channels = buffer.getShort(offset + 10);
                                sampleRate = buffer.getInt(offset + 12);
                                bitsPerSample = buffer.getShort(offset + 22);
                                // extensible format: the real format code opens the sub-format GUID
                                if (format == 65534 && chunkSize >= 26) {
                                    format = buffer.getShort(offset + 32);
                                }
                            } else if (chunkId.equals("data")) {
                                // A zero, negative or overlong size, as in a truncated prefix from
                                // readWavPrefix, is replaced by all the bytes after the chunk
                                // header.
                                if (chunkSize <= 0 || dataStart + chunkSize > bytes.length) {
                                    chunkSize = bytes.length - dataStart;
                                }
                                int bytesPerSample = bitsPerSample / 8;
                                // Example: 16-bit stereo has 4 bytes per frame, so a 1000-byte
                                // chunk gives 250 frames; the bytes of a trailing partial frame
                                // are ignored.
                                int frames = chunkSize / (bytesPerSample * channels);
                                float[] samples = new float[frames];
                                for (int frame = 0; frame < frames; frame++) {
                                    float sum = 0.0f;
                                    for (int channel = 0; channel < channels; channel++) {
                                        // Samples are interleaved by frame: for 16-bit stereo,
                                        // frame 1, channel 1 sits at (2 + 1) * 2 = 6 bytes past
                                        // the data start.
                                        int pos = ((frame * channels) + channel) * bytesPerSample + dataStart;
                                        // For 24-bit, the top byte keeps its sign and the lower
                                        // two are masked; 8-bit samples are unsigned around 128.
                                        // Each divisor scales to about [-1, 1). An unknown bit
                                        // depth adds 0.
                                        sum += format == 3 && bitsPerSample == 32 ? buffer.getFloat(pos) : bitsPerSample == 8 ? ((bytes[pos] & 255) - 128) / 128.0f : bitsPerSample == 16 ? buffer.getShort(pos) / 32768.0f : bitsPerSample == 24 ? ((bytes[pos + 2] << 16) | ((bytes[pos + 1] & 255) << 8) | (bytes[pos] & 255)) / 8388608.0f : bitsPerSample == 32 ? buffer.getInt(pos) / 2.1474836E9f : 0.0f;
                                    }
                                    // Averaging keeps the mono sum within the same range as a
                                    // single channel.
                                    samples[frame] = sum / channels;
                                }
                                samplesAndRate = new Pair(samples, Integer.valueOf(sampleRate));
                            }
                            if (chunkSize < 0) {
                                break;
                            }
                            // RIFF chunks are padded to an even length, so an odd size skips one
                            // extra byte: a 17-byte chunk at offset 12 puts the next one at 12 + 8
                            // + 17 + 1 = 38.
                            offset = dataStart + chunkSize + (chunkSize & 1);
                        }
                        // Codes other than integer PCM (1) and float (3) are discarded even when
                        // samples were produced, which sends the file to the decoder.
                        if (format != 1 && format != 3) {
                            samplesAndRate = null;
                        }
                    }
                }
            } catch (Exception unused) {
            }
        }
        if (samplesAndRate == null) {
            MediaExtractor mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(file.getPath());
            // Picks the first track whose MIME type starts with audio/; with none, the extractor
            // is released and noaudio is thrown.
            Iterator it = RangesKt.until(0, mediaExtractor.getTrackCount()).iterator();
            while (true) {
                if (!((IntProgressionIterator) it).hasNext()) {
                    trackIndex = null;
                    break;
                }
                Integer candidate = (Integer) ((IntProgressionIterator) it).next();
                String mime = mediaExtractor.getTrackFormat(candidate.intValue()).getString("mime");
                if (mime != null && StringsKt.startsWith(mime, "audio/", false)) {
                    trackIndex = candidate;
                    break;
                }
            }
            if (trackIndex == null) {
                mediaExtractor.release();
                throw new IllegalStateException("noaudio");
            }
            mediaExtractor.selectTrack(trackIndex.intValue());
            MediaFormat trackFormat = mediaExtractor.getTrackFormat(trackIndex.intValue());
            Intrinsics.checkNotNullExpressionValue(trackFormat, "getTrackFormat(...)");
            String mime = trackFormat.getString("mime");
            Intrinsics.checkNotNull(mime);
            MediaCodec codec = MediaCodec.createDecoderByType(mime);
            Intrinsics.checkNotNullExpressionValue(codec, "createDecoderByType(...)");
            codec.configure(trackFormat, null, null, 0);
            codec.start();
            int sampleRate = trackFormat.getInteger("sample-rate");
            int channels = trackFormat.getInteger("channel-count");
            int count = 0;
            // Growable store of mono samples: count is the number filled, and the array doubles
            // when full, e.g. from 65536 to 131072.
            float[] decoded = new float[65536];
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean done = false;
            boolean floatPcm = false;
            // Each pass offers at most one input buffer and takes at most one output result, each
            // waiting up to 10000 microseconds. Either wait can come back empty, and the loop
            // simply tries again. Input stops after the end-of-stream buffer, and the loop ends
            // only when output carries the end flag or the time limit is reached.
            while (!done) {
                if (!inputDone) {
                    int inputIndex = codec.dequeueInputBuffer(10000L);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        Intrinsics.checkNotNull(inputBuffer);
                        int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                        if (sampleSize < 0) {
                            // The end-of-stream flag on an empty input buffer tells the decoder no
                            // more data follows.
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, mediaExtractor.getSampleTime(), 0);
                            mediaExtractor.advance();
                        }
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);
                // The decoder's real rate, channel count and encoding replace the track's values
                // here. Anything but float PCM is read as 16-bit.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    Intrinsics.checkNotNullExpressionValue(outputFormat, "getOutputFormat(...)");
                    sampleRate = outputFormat.getInteger("sample-rate");
                    channels = outputFormat.getInteger("channel-count");
                    floatPcm = outputFormat.containsKey("pcm-encoding") && outputFormat.getInteger("pcm-encoding") == AudioFormat.ENCODING_PCM_FLOAT;
                } else if (outputIndex >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                    Intrinsics.checkNotNull(outputBuffer);
                    // Native order matches the decoder's raw PCM. Position and limit confine the
                    // views below to the bytes this buffer actually holds.
                    ByteBuffer output = outputBuffer.order(ByteOrder.nativeOrder());
                    ((Buffer) output).position(bufferInfo.offset);
                    ((Buffer) output).limit(bufferInfo.offset + bufferInfo.size);
                    if (floatPcm) {
                        FloatBuffer floatBuffer = output.asFloatBuffer();
                        // Only whole frames are taken; a trailing partial frame in a buffer is
                        // dropped.
                        while (floatBuffer.remaining() >= channels) {
                            float sum = 0.0f;
                            for (int channel = 0; channel < channels; channel++) {
                                sum += floatBuffer.get();
                            }
                            float mono = sum / channels;
                            if (count == decoded.length) {
                                float[] grown = Arrays.copyOf(decoded, decoded.length * 2);
                                Intrinsics.checkNotNullExpressionValue(grown, "copyOf(...)");
                                decoded = grown;
                            }
                            decoded[count] = mono;
                            count++;
                        }
                    } else {
                        ShortBuffer shortBuffer = output.asShortBuffer();
                        while (shortBuffer.remaining() >= channels) {
                            float sum = 0.0f;
                            for (int channel = 0; channel < channels; channel++) {
                                sum += shortBuffer.get() / 32768.0f;
                            }
                            float mono = sum / channels;
                            if (count == decoded.length) {
                                float[] grown = Arrays.copyOf(decoded, decoded.length * 2);
                                Intrinsics.checkNotNullExpressionValue(grown, "copyOf(...)");
                                decoded = grown;
                            }
                            decoded[count] = mono;
                            count++;
                        }
                    }
                    // The buffer goes back to the codec before the stop checks, so it is released
                    // whether or not the loop ends here.
                    codec.releaseOutputBuffer(outputIndex, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        done = true;
                    }
                    // The limit counts mono frames at the current output rate: 44100 Hz and 2.5 s
                    // stop once count reaches 110250.
                    if (maxSeconds > 0.0d && count >= sampleRate * maxSeconds) {
                        done = true;
                    }
                }
            }
            codec.stop();
            codec.release();
            mediaExtractor.release();
            // A stream that decodes to nothing is an error rather than an empty array.
            if (count == 0) {
                throw new IllegalStateException("noaudio");
            }
            // Trims the spare capacity left by doubling.
            float[] trimmed = Arrays.copyOf(decoded, count);
            Intrinsics.checkNotNullExpressionValue(trimmed, "copyOf(...)");
            samplesAndRate = new Pair(trimmed, Integer.valueOf(sampleRate));
        }
        return resample((float[]) samplesAndRate.getFirst(), ((Number) samplesAndRate.getSecond()).intValue(), targetRate);
    }

    /**
     * Converts by band-limited interpolation: each output sample sums nearby input samples,
     * weighted by a precomputed kernel chosen by the fractional source position. Rates closer than
     * 0.5 Hz, or an empty input, return the same array instance unchanged.
     */
    public static float[] resample(float[] samples, double fromRate, double toRate) {
        if (Math.abs(fromRate - toRate) >= 0.5d && samples.length != 0) {
            double ratio = toRate / fromRate;
            // The cutoff is a fraction of the input Nyquist frequency. When downsampling, it drops
            // to the output Nyquist scaled by 0.97, and the kernel widens by the same factor.
            // Example: 48000 to 16000 gives ratio 1/3, cutoff about 0.323, halfWidth 48 and 96
            // taps; upsampling keeps cutoff 0.97 and 32 taps.
            double cutoff = Math.min(1.0d, ratio) * 0.97d;
            int halfWidth = (int) Math.ceil(16 / Math.min(1.0d, ratio));
            int taps = halfWidth * 2;
            // windowed-sinc kernels for 513 fractional offsets
            float[][] kernels = new float[513][];
            // Phase 512 stands for a fraction of exactly 1. It is needed because rounding 512
            // times a fraction just below 1 gives 512.
            for (int phase = 0; phase < 513; phase++) {
                double fraction = phase / 512.0d;
                float[] kernel = new float[taps];
                for (int tap = 0; tap < taps; tap++) {
                    // x is the distance from the exact source position to the input sample this
                    // tap reads, since that sample's index is start + tap.
                    double x = (tap - halfWidth + 1) - fraction;
                    double sinc = Math.abs(x) < 1.0E-9d ? 1.0d : Math.sin(Math.PI * cutoff * x) / (Math.PI * cutoff * x);
                    double position = (x + halfWidth) / (halfWidth * 2.0d);
                    // Blackman window across the kernel span, zero at and beyond its ends.
                    double window = (position <= 0.0d || position >= 1.0d) ? 0.0d : (0.42d - (0.5d * Math.cos(2 * Math.PI * position))) + (Math.cos(4 * Math.PI * position) * 0.08d);
                    // Scaling by cutoff keeps the gain at DC near one, since the sinc of a
                    // narrower band sums to about 1/cutoff.
                    kernel[tap] = (float) (sinc * cutoff * window);
                }
                kernels[phase] = kernel;
            }
            // Example: 1000 samples from 44100 to 16000 give floor(362.8) = 362 outputs. Output 1
            // reads source position 2.75625, index 2, phase round(387.2) = 387.
            float[] output = new float[(int) Math.floor(samples.length * ratio)];
            double step = fromRate / toRate;
            for (int n = 0; n < output.length; n++) {
                double source = n * step;
                int sourceIndex = (int) Math.floor(source);
                float[] kernel = kernels[MathKt.roundToInt(512 * (source - sourceIndex))];
                int start = sourceIndex - halfWidth + 1;
                float sum = 0.0f;
                for (int tap = 0; tap < taps; tap++) {
                    int index = start + tap;
                    // Taps that fall outside the input count as zero at both edges.
                    if (index >= 0 && index < samples.length) {
                        sum = samples[index] * kernel[tap] + sum;
                    }
                }
                output[n] = sum;
            }
            return output;
        }
        return samples;
    }

    /**
     * Returns just the bytes needed for the first seconds of audio, header included, or the whole
     * file when no prefix can be computed. The prefix keeps the RIFF and fmt headers, but its data
     * chunk's declared size then exceeds the bytes present; loadSamples handles this by taking
     * what remains.
     */
    public static byte[] readWavPrefix(File file, double seconds) throws IOException, IllegalAccessException,
            InvocationTargetException {
        long length = file.length();
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        byte[] prefix = null;
        try {
            // Chunk headers are looked for only in the first mebibyte, or the whole file if
            // smaller. A chunk list running past that window ends the walk, and the whole file is
            // read.
            int headerSize = (int) Math.min(length, 1048576L);
            byte[] header = new byte[headerSize];
            randomAccessFile.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int offset = 12;
            int sampleRate = 0;
            int blockAlign = 0;
            while (true) {
                int dataStart = offset + 8;
                if (dataStart > headerSize) {
                    break;
                }
                String chunkId = new String(header, offset, 4, Charsets.UTF_8);
                int chunkSize = buffer.getInt(offset + 4);
                if (chunkId.equals("fmt ") && offset + 24 <= headerSize) {
                    sampleRate = buffer.getInt(offset + 12);
                    // blockAlign is the byte size of one frame across all channels, read unsigned.
                    blockAlign = buffer.getShort(offset + 20) & 0xffff;
                } else if (chunkId.equals("data")) {
                    if (sampleRate > 0 && blockAlign > 0) {
                        // Example: 44100 Hz, 2.0 s, blockAlign 4 and data at byte 44 give 88200 *
                        // 4 + 44 = 352844 bytes. A prefix reaching the file's end, or beyond int
                        // range, is skipped, and the whole file is read.
                        long prefixLength = (long) (sampleRate * seconds) * blockAlign + dataStart;
                        if (prefixLength < length && prefixLength <= Integer.MAX_VALUE) {
                            prefix = new byte[(int) prefixLength];
                            randomAccessFile.seek(0L);
                            randomAccessFile.readFully(prefix);
                        }
                    }
                    // Any data chunk ends the walk, with or without a prefix. A data chunk before
                    // fmt leaves rate and blockAlign at zero, so the whole file is returned.
                    break;
                }
                if (chunkSize < 0) {
                    break;
                }
                offset += chunkSize + 8 + (chunkSize & 1);
            }
        } catch (Throwable t) {
            // Closes the same way as a try-with-resources: the file is closed and the original
            // exception rethrown, with any close failure attached to it.
            try {
                throw t;
            } finally {
                CloseableKt.closeFinally(randomAccessFile, t);
            }
        }
        CloseableKt.closeFinally(randomAccessFile, null);
        if (prefix != null) {
            return prefix;
        }
        // no usable header: read the whole file
        return FilesKt.readBytes(file);
    }

    /**
     * Writes a mono integer-PCM WAV of sampleSource at the given rate, packing two bytes per
     * sample when bits is 16 and three otherwise. Data goes to a file at the path plus .tmp, which
     * is renamed onto the target only after the stream closes without error. A failure part-way
     * therefore leaves the target as it was and the .tmp file behind.
     */
    public static void writeWav(SampleSource sampleSource, double sampleRate, File file, int bits) throws IOException,
            IllegalAccessException, InvocationTargetException {
        int bytesPerSample = bits / 8;
        long dataSize = (long) sampleSource.size() * bytesPerSample;
        // The RIFF size field is unsigned 32-bit and holds 36 plus the data size. Sizes between
        // 2^31 and this limit become negative ints below, but putInt writes the same four bytes:
        // 3000000000 becomes -1294967296 with an identical little-endian pattern.
        if (36 + dataSize > 4294967295L) {
            throw sneakyThrow(new Exception("too long"));
        }
        int dataSizeInt = (int) dataSize;
        String tmpPath = Intrinsics.stringPlus(file.getPath(), ".tmp");
        File tmpFile = new File(tmpPath);
        DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile), 1048576));
        try {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            Charset charset = Charsets.UTF_8;
            byte[] riff = "RIFF".getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(riff, "getBytes(...)");
            ByteBuffer afterRiff = header.put(riff).putInt(dataSizeInt + 36);
            byte[] waveFmt = "WAVEfmt ".getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(waveFmt, "getBytes(...)");
            // Fields after fmt: chunk length 16, format 1 for integer PCM, and one channel.
            ByteBuffer afterChannels = afterRiff.put(waveFmt).putInt(16).putShort((short) 1).putShort((short) 1);
            int rate = (int) sampleRate;
            // Byte rate and block align use bytesPerSample because the file is mono; the rate is
            // truncated to whole hertz.
            ByteBuffer afterFormat = afterChannels.putInt(rate).putInt(rate * bytesPerSample).putShort((short) bytesPerSample).putShort((short) bits);
            byte[] data = "data".getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(data, "getBytes(...)");
            afterFormat.put(data).putInt(dataSizeInt);
            dataOutputStream.write(header.array());
            // One reusable buffer holds up to 65536 samples, so 150000 samples are written as
            // 65536, 65536 and 18928.
            byte[] chunk = new byte[65536 * bytesPerSample];
            int written = 0;
            while (written < sampleSource.size()) {
                int count = Math.min(65536, sampleSource.size() - written);
                for (int n = 0; n < count; n++) {
                    // Out-of-range values clip to full scale instead of wrapping.
                    double clamped = RangesKt.coerceIn(sampleSource.get(written + n), -1.0f, 1.0f);
                    if (bits == 16) {
                        // Example: -0.5 gives round(-16383.5) = -16383, stored low byte first as
                        // 0x01 then 0xC0.
                        int value = MathKt.roundToInt(32767 * clamped);
                        int pos = n * 2;
                        chunk[pos] = (byte) value;
                        chunk[pos + 1] = (byte) (value >> 8);
                    } else {
                        // Same scheme at 24 bits: full scale is 8388607, and the three bytes go
                        // from low to high.
                        int value = MathKt.roundToInt(8388607 * clamped);
                        int pos = n * 3;
                        chunk[pos] = (byte) value;
                        chunk[pos + 1] = (byte) (value >> 8);
                        chunk[pos + 2] = (byte) (value >> 16);
                    }
                }
                dataOutputStream.write(chunk, 0, count * bytesPerSample);
                written += count;
            }
        } catch (Throwable t) {
            try {
                throw t;
            } finally {
                CloseableKt.closeFinally(dataOutputStream, t);
            }
        }
        CloseableKt.closeFinally(dataOutputStream, null);
        tmpFile.renameTo(file);
    }

    /**
     * Gives the same output as writeWav for a plain array. A null array fails the parameter check
     * under the name x before any file is touched.
     */
    public static void writeArrayWav(float[] samples, double sampleRate, File file, int bits) throws IOException,
            IllegalAccessException, InvocationTargetException {
        Intrinsics.checkNotNullParameter(samples, "x");
        writeWav(new SampleBuffer(samples), sampleRate, file, bits);
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type T is not checked at run time, so any Throwable leaves as it
        // is. The RuntimeException return type lets callers write throw sneakyThrow(...), so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
