/*
 * Keeps the samples written between start() and stop() in a temporary file, and records each
 * sample's offset, size, time and flags per track. stop() then writes ftyp, an mdat holding that
 * file's bytes and a moov built from those records into the output. Tracks must be added before
 * start() and samples written after it.
 */
package stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the platform's MPEG-4 muxer (android.media.MediaMuxer, MUXER_OUTPUT_MPEG_4).
 * Robolectric's own MediaMuxer shadow writes only the bare sample bytes, with no boxes around
 * them, which no MP4 reader can open. This one keeps each track's samples in an mdat and writes
 * the moov a muxer writes: per track tkhd, mdhd, hdlr, stsd (mp4a with esds for audio, avc1 with
 * avcC for video, from the track format and its csd buffers), stts from the presentation times,
 * stsz, stsc with one sample per chunk, stco/co64, stss for video key frames. Registered for every
 * Robolectric run in src/test/resources/robolectric.properties. The sample bytes are kept as the
 * codec gave them: under Robolectric's pass-through MediaCodec an "AAC" track holds 16-bit PCM.
 */
@Implements(MediaMuxer.class)
public class Mp4Muxer {
    private static final class Track {
        final MediaFormat format;
        final List<long[]> samples = new ArrayList<>(); // offset in mdat, size, time in us, flags

        Track(MediaFormat format) {
            this.format = format;
        }

        boolean audio() {
            return format.getString(MediaFormat.KEY_MIME, "").startsWith("audio/");
        }
    }

    private File out;
    private File data;
    private OutputStream dataOut;
    private long dataSize;
    private final List<Track> tracks = new ArrayList<>();
    private boolean started;

    /**
     * The format argument is ignored, so the output is always MPEG-4; the platform also takes its
     * other output formats and throws IllegalArgumentException for an unknown one.
     */
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        if (path == null) throw new IllegalArgumentException("path must not be null");
        out = new File(path);
        new FileOutputStream(out).close();
        // outside the output's folder, which the app's cleanup may clear while a muxer runs
        data = File.createTempFile("muxer", ".mdat");
        dataOut = new FileOutputStream(data);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) throw new IllegalStateException("Muxer is not initialized.");
        tracks.add(new Track(format));
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
        if (tracks.isEmpty()) throw new IllegalStateException("no tracks");
        started = true;
    }

    /**
     * The degrees are ignored and every tkhd gets the identity matrix. The platform records the
     * rotation in the output and throws IllegalArgumentException for angles other than 0, 90, 180
     * or 270.
     */
    @Implementation
    protected void setOrientationHint(int degrees) {
    }

    /**
     * The platform throws IllegalArgumentException when the BufferInfo gives a negative size,
     * offset or time, or a range past the buffer's capacity. Here a negative size fails with
     * NegativeArraySizeException, a negative time is stored, and a range past the limit fails when
     * read.
     */
    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
        if (!started) throw new IllegalStateException("Can't write, muxer is not started");
        if (trackIndex < 0 || trackIndex >= tracks.size()) throw new IllegalArgumentException("trackIndex is invalid");
        byte[] bytes = new byte[info.size];
        ByteBuffer view = byteBuf.duplicate();
        view.limit(info.offset + info.size).position(info.offset);
        view.get(bytes);
        Track track = tracks.get(trackIndex);
        if (!track.audio()) bytes = lengthPrefixed(bytes);
        try {
            dataOut.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        track.samples.add(new long[] {dataSize, bytes.length, info.presentationTimeUs, info.flags});
        dataSize += bytes.length;
    }

    /**
     * Only a second stop() is refused, so stop() without start() still writes a file. The platform
     * throws IllegalStateException whenever the muxer has not been started.
     */
    @Implementation
    protected void stop() {
        if (dataOut == null) throw new IllegalStateException("Can't stop due to wrong state.");
        try {
            dataOut.close();
            dataOut = null;
            boolean wide = dataSize + 16 > 0xFFFFFFFFL;
            byte[] ftyp = box("ftyp", ascii("isom"), i32(512), ascii("isom"), ascii("iso2"), ascii("mp41"));
            long dataStart = ftyp.length + (wide ? 16 : 8);
            try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
                file.setLength(0);
                file.write(ftyp);
                if (wide) {
                    file.write(i32(1));
                    file.write(ascii("mdat"));
                    file.write(i64(dataSize + 16));
                } else {
                    file.write(i32(dataSize + 8));
                    file.write(ascii("mdat"));
                }
                byte[] buf = new byte[1 << 16];
                try (InputStream in = new FileInputStream(data)) {
                    for (int n; (n = in.read(buf)) > 0; ) file.write(buf, 0, n);
                }
                file.write(moov(dataStart, wide));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            data.delete();
        }
    }

    @Implementation
    protected void release() {
        if (dataOut != null) {
            try {
                dataOut.close();
            } catch (IOException ignored) {
            }
            dataOut = null;
            data.delete();
        }
    }

    private byte[] moov(long dataStart, boolean wide) {
        long movieMs = 0;
        List<byte[]> traks = new ArrayList<>();
        for (int t = 0; t < tracks.size(); t++) {
            Track track = tracks.get(t);
            int timescale = track.audio() ? track.format.getInteger(MediaFormat.KEY_SAMPLE_RATE, 44100) : 90000;
            int n = track.samples.size();
            long[] durations = new long[n];
            long first = n > 0 ? track.samples.get(0)[2] : 0;
            for (int i = 0; i + 1 < n; i++) {
                durations[i] = ticks(track.samples.get(i + 1)[2] - first, timescale) - ticks(track.samples.get(i)[2] - first, timescale);
            }
            if (n > 0) durations[n - 1] = n > 1 ? durations[n - 2] : (track.audio() ? 1024 : timescale / 30);
            long total = 0;
            for (long d : durations) total += d;
            long ms = total * 1000 / timescale;
            movieMs = Math.max(movieMs, ms);

            ByteArrayOutputStream stts = new ByteArrayOutputStream();
            int runs = 0;
            for (int i = 0; i < n; ) {
                int j = i;
                while (j < n && durations[j] == durations[i]) j++;
                write(stts, i32(j - i), i32(durations[i]));
                runs++;
                i = j;
            }
            ByteArrayOutputStream stsz = new ByteArrayOutputStream();
            ByteArrayOutputStream stco = new ByteArrayOutputStream();
            ByteArrayOutputStream stss = new ByteArrayOutputStream();
            int keys = 0;
            for (int i = 0; i < n; i++) {
                long[] s = track.samples.get(i);
                write(stsz, i32(s[1]));
                write(stco, wide ? i64(dataStart + s[0]) : i32(dataStart + s[0]));
                if ((s[3] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    write(stss, i32(i + 1));
                    keys++;
                }
            }
            byte[] stbl = box("stbl",
                    box("stsd", i32(0), i32(1), sampleEntry(track)),
                    box("stts", i32(0), i32(runs), stts.toByteArray()),
                    box("stsz", i32(0), i32(0), i32(n), stsz.toByteArray()),
                    box("stsc", i32(0), i32(1), i32(1), i32(1), i32(1)),
                    box(wide ? "co64" : "stco", i32(0), i32(n), stco.toByteArray()),
                    track.audio() || keys == 0 ? new byte[0] : box("stss", i32(0), i32(keys), stss.toByteArray()));
            byte[] header = track.audio() ? box("smhd", new byte[8]) : box("vmhd", i32(1), new byte[8]);
            byte[] dinf = box("dinf", box("dref", i32(0), i32(1), box("url ", i32(1))));
            byte[] mdia = box("mdia",
                    box("mdhd", i32(0), i32(0), i32(0), i32(timescale), i32(total), i16(0x55C4), i16(0)),
                    box("hdlr", i32(0), i32(0), ascii(track.audio() ? "soun" : "vide"), new byte[12],
                            ascii(track.audio() ? "SoundHandle" : "VideoHandle"), new byte[1]),
                    box("minf", header, dinf, stbl));
            int width = track.format.getInteger(MediaFormat.KEY_WIDTH, 0);
            int height = track.format.getInteger(MediaFormat.KEY_HEIGHT, 0);
            byte[] tkhd = box("tkhd", i32(7), i32(0), i32(0), i32(t + 1), i32(0), i32(ms), new byte[8],
                    i16(0), i16(0), i16(track.audio() ? 0x100 : 0), i16(0), matrix(), i32((long) width << 16), i32((long) height << 16));
            traks.add(box("trak", tkhd, mdia));
        }
        byte[] mvhd = box("mvhd", i32(0), i32(0), i32(0), i32(1000), i32(movieMs), i32(0x10000), i16(0x100),
                new byte[10], matrix(), new byte[24], i32(tracks.size() + 1));
        List<byte[]> parts = new ArrayList<>();
        parts.add(mvhd);
        parts.addAll(traks);
        return box("moov", parts.toArray(new byte[0][]));
    }

    private static long ticks(long us, int timescale) {
        return Math.round(us * (double) timescale / 1_000_000d);
    }

    private static byte[] sampleEntry(Track track) {
        MediaFormat format = track.format;
        if (track.audio()) {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            byte[] config = csd(format, "csd-0");
            if (config.length == 0) {
                // AAC-LC AudioSpecificConfig: object type 2, frequency index, channel configuration.
                int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
                int index = 4;
                for (int i = 0; i < rates.length; i++) if (rates[i] == rate) index = i;
                config = new byte[] {(byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3))};
            }
            int bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE, 96000);
            byte[] decoderInfo = descriptor(5, config);
            byte[] decoderConfig = descriptor(4, concat(new byte[] {0x40, 0x15, 0, 0x18, 0}, i32(bitrate), i32(bitrate), decoderInfo));
            byte[] es = descriptor(3, concat(i16(0), new byte[1], decoderConfig, descriptor(6, new byte[] {2})));
            return box("mp4a", new byte[6], i16(1), new byte[8], i16(channels), i16(16), i16(0), i16(0),
                    i32((long) rate << 16), box("esds", i32(0), es));
        }
        int width = format.getInteger(MediaFormat.KEY_WIDTH, 0);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT, 0);
        byte[] sps = stripStartCode(csd(format, "csd-0"));
        byte[] pps = stripStartCode(csd(format, "csd-1"));
        byte[] avcC = sps.length < 4 ? new byte[0] : box("avcC",
                new byte[] {1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1}, i16(sps.length), sps,
                new byte[] {1}, i16(pps.length), pps);
        return box("avc1", new byte[6], i16(1), new byte[16], i16(width), i16(height), i32(0x480000), i32(0x480000),
                i32(0), i16(1), new byte[32], i16(0x18), i16(0xFFFF), avcC);
    }

    private static byte[] csd(MediaFormat format, String key) {
        ByteBuffer buffer = format.containsKey(key) ? format.getByteBuffer(key) : null;
        if (buffer == null) return new byte[0];
        ByteBuffer view = buffer.duplicate();
        view.rewind();
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        return bytes;
    }

    private static byte[] stripStartCode(byte[] nal) {
        int skip = nal.length >= 4 && nal[0] == 0 && nal[1] == 0 && nal[2] == 0 && nal[3] == 1 ? 4
                : nal.length >= 3 && nal[0] == 0 && nal[1] == 0 && nal[2] == 1 ? 3 : 0;
        byte[] out = new byte[nal.length - skip];
        System.arraycopy(nal, skip, out, 0, out.length);
        return out;
    }

    /** Annex-B video (start codes) becomes the 4-byte length-prefixed form MP4 holds; other data stays. */
    private static byte[] lengthPrefixed(byte[] bytes) {
        if (bytes.length < 4 || bytes[0] != 0 || bytes[1] != 0 || !(bytes[2] == 1 || bytes[2] == 0 && bytes[3] == 1)) return bytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int start = -1;
        for (int i = 0; i + 2 < bytes.length; i++) {
            if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1) {
                int end = i > 0 && bytes[i - 1] == 0 ? i - 1 : i;
                if (start >= 0) write(out, i32(end - start), java.util.Arrays.copyOfRange(bytes, start, end));
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0) write(out, i32(bytes.length - start), java.util.Arrays.copyOfRange(bytes, start, bytes.length));
        return out.toByteArray();
    }

    private static byte[] descriptor(int tag, byte[] body) {
        return concat(new byte[] {(byte) tag, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) body.length}, body);
    }

    private static byte[] matrix() {
        return concat(i32(0x10000), i32(0), i32(0), i32(0), i32(0x10000), i32(0), i32(0), i32(0), i32(0x40000000));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(i32(body.length + 8L), ascii(type), body);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] i16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    private static byte[] i32(long v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] i64(long v) {
        return concat(i32(v >>> 32), i32(v));
    }

    private static void write(ByteArrayOutputStream out, byte[]... parts) {
        for (byte[] part : parts) out.write(part, 0, part.length);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, parts);
        return out.toByteArray();
    }
}
