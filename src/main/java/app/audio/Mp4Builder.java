/*
 * Rewrites an MP4 file so that its first track with a sound handler becomes a new file. The new
 * file holds an ftyp box, then a freshly built moov box, then one mdat box. The mdat holds every
 * audio sample, copied in order, followed by generated chapter-title samples. writeAudiobook reads
 * the source's boxes with readBoxes and findBox and parses the sound track's sample tables into
 * per-sample sizes and file offsets. It then calls moovBox, which assembles the new header from
 * the small box helpers, the uint16/uint32/uint64 encoders and concat. moovBox runs twice because
 * the length from the first run decides where the mdat data begins, and the output is written to a
 * temporary file that is moved over the target only after the stream is closed.
 */
package app.audio;

import book.BookInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;

import app.audio2.u3;

/**
 * Rewrites an MP4 audio file into an audiobook file with a fresh moov box,
 * optional chapter track and iTunes-style metadata.
 */
public abstract class Mp4Builder {
    /** Unity transformation matrix used by mvhd and tkhd. */
    public static final byte[] MATRIX;

    static {
        // Built once at class load from nine 4-byte big-endian values, giving a 36-byte block that
        // the movie header and tkhdBox append as-is.
        byte[][] parts = new byte[9][];
        long one = 65536;
        parts[0] = uint32(one);
        long zero = 0;
        byte[] part1 = uint32(zero);
        byte[] part2 = uint32(zero);
        byte[] part3 = uint32(zero);
        byte[] part4 = uint32(one);
        byte[] part5 = uint32(zero);
        byte[] part6 = uint32(zero);
        byte[] part7 = uint32(zero);
        byte[] part8 = uint32(1073741824);
        parts[1] = part1;
        parts[2] = part2;
        parts[3] = part3;
        parts[4] = part4;
        parts[5] = part5;
        parts[6] = part6;
        parts[7] = part7;
        parts[8] = part8;
        MATRIX = concat(parts);
    }

    /**
     * Used for box types, brands and handler codes; the bytes are written with no length prefix
     * and no terminator.
     */
    public static byte[] stringBytes(String value) {
        return value.getBytes(r1.a_2.d);
    }

    /** Wraps a body in a box header (32-bit size followed by the type). */
    public static byte[] box(byte[] body, String type) {
        // The size counts the 4-byte size field and the type as 8 header bytes plus the body, so a
        // 16-byte body gets the size 24, written as 00 00 00 18.
        return concat(uint32(body.length + 8L), stringBytes(type), body);
    }

    /**
     * Parts are joined in argument order. ByteArrayOutputStream.write(byte[]) declares
     * IOException, so any throwable, including a NullPointerException from a null part, is
     * rethrown unchanged through sneakyThrow and callers need no throws clause.
     */
    public static byte[] concat(byte[]... parts) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                stream.write(part);
            }
            return stream.toByteArray();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Reads the boxes lying between start and end. */
    public static ArrayList<Mp4Box> readBoxes(RandomAccessFile file, long start, long end) throws IOException {
        // Each next box header is read at start + size. The scan stops when fewer than 8 bytes
        // remain before end. For example, a box at 0 with size 32 and type ftyp is recorded with
        // dataOffset 8, and the next header is read at 32. Reading past the file's end raises
        // EOFException from RandomAccessFile.
        ArrayList<Mp4Box> boxes = new ArrayList<>();
        while (true) {
            long dataOffset = 8 + start;
            if (dataOffset > end) {
                return boxes;
            }
            file.seek(start);
            long size = file.readInt() & 0xffffffffL;
            byte[] typeBytes = new byte[4];
            file.readFully(typeBytes);
            String type = new String(typeBytes, r1.a_2.d);
            // With the 64-bit form the header is 16 bytes, so the body starts at start + 16
            // instead of start + 8.
            if (size == 1L) {
                // 64-bit size follows the type
                size = file.readLong();
                dataOffset = 16 + start;
            } else if (size == 0L) {
                // box extends to the end
                size = end - start;
            }
            // A size smaller than a header, including a negative or tiny 64-bit value, ends the
            // scan instead of looping in place or moving backwards.
            if (size < 8L) {
                break;
            }
            // A box whose declared size runs past end is still recorded; the next start then lies
            // beyond end and the loop stops at the check above.
            boxes.add(new Mp4Box(type, start, size, dataOffset));
            start += size;
        }
        return boxes;
    }

    /**
     * The dref has version/flags 0 and one entry. That entry is a url box whose only body is the
     * version/flags value 1, which in the ISO base media format marks the data as being in the
     * same file, so no location string follows.
     */
    public static byte[] dinfBox() {
        byte[][] parts = new byte[3][];
        parts[0] = uint32(0);
        long one = 1;
        parts[1] = uint32(one);
        parts[2] = box(uint32(one), "url ");
        return box(box(concat(parts), "dref"), "dinf");
    }

    /** Follows the given box types down from a box; returns null if one is missing. */
    public static Mp4Box findBox(RandomAccessFile file, Mp4Box box, String... types) throws IOException {
        // Each type searches only the direct children of the current box and takes the first
        // match. An empty type list returns the starting box itself.
        for (String type : types) {
            Mp4Box found = null;
            for (Mp4Box child : readBoxes(file, box.dataOffset, box.offset + box.size)) {
                if (child.type.equals(type)) {
                    found = child;
                    break;
                }
            }
            box = found;
            if (box == null) {
                return null;
            }
        }
        return box;
    }

    /**
     * Layout: version/flags 0, a zero pre-defined word, the four-byte handler code, twelve
     * reserved zero bytes, the name bytes, then a single zero terminator.
     */
    public static byte[] hdlrBox(String handlerType, String name) {
        byte[][] parts = new byte[6][];
        long zero = 0;
        parts[0] = uint32(zero);
        parts[1] = uint32(zero);
        parts[2] = stringBytes(handlerType);
        parts[3] = new byte[12];
        parts[4] = name.getBytes(r1.a_2.a);
        parts[5] = new byte[1];
        return box(concat(parts), "");
    }

    /**
     * Version 0 layout with zero creation and modification times. The duration is clamped because
     * it has only 32 bits here, so 5,000,000,000 is written as 4294967295. The last two fields are
     * fixed values.
     */
    public static byte[] mdhdBox(long timescale, long duration) {
        byte[][] parts = new byte[7][];
        long zero = 0;
        parts[0] = uint32(zero);
        parts[1] = uint32(zero);
        parts[2] = uint32(zero);
        parts[3] = uint32(timescale);
        parts[4] = uint32(Math.min(duration, 4294967295L));
        parts[5] = uint16(21956);
        parts[6] = uint16(0);
        return box(concat(parts), "");
    }

    /**
     * The body is version/flags, a count, then each offset in 8 bytes when largeOffsets is set, or
     * its low 32 bits otherwise. Its length, 8 + count × 4 or × 8, does not depend on the offset
     * values, and moovBox relies on that.
     */
    public static byte[] chunkOffsetBox(ArrayList<Long> offsets, boolean largeOffsets) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(uint32(0));
        stream.write(uint32(offsets.size()));
        for (Number number : offsets) {
            long longValue = number.longValue();
            stream.write(largeOffsets ? uint64(longValue) : uint32(longValue));
        }
        String type = largeOffsets ? "" : "stco";
        byte[] body = stream.toByteArray();
        return box(body, type);
    }

    public static void writeAudiobook(File input, File output, List chapters, BookInfo info, boolean alternateBrand)
            throws IOException, IllegalAccessException, InvocationTargetException {
        // The first top-level moov box is used; if none is found, NoSuchElementException is
        // thrown.
        try (RandomAccessFile in = new RandomAccessFile(input, "")) {
            Mp4Box moov = null;
            for (Mp4Box box : readBoxes(in, 0L, in.length())) {
                if (box.type.equals("moov")) {
                    moov = box;
                    break;
                }
            }
            if (moov == null) {
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            ArrayList<Mp4Box> tracks = new ArrayList<>();
            for (Mp4Box box : readBoxes(in, moov.dataOffset, moov.offset + moov.size)) {
                if (box.type.equals("trak")) {
                    tracks.add(box);
                }
            }

            // A track is taken as sound when the four bytes found 8 bytes into its handler body,
            // past version/flags and the pre-defined word, read as soun. The first such track
            // wins.
            Mp4Box audioTrack = null;
            for (Mp4Box track : tracks) {
                Mp4Box handler = findBox(in, track, "mdia", "");
                boolean isSound;
                if (handler != null) {
                    in.seek(handler.dataOffset + 8);
                    byte[] handlerType = new byte[4];
                    in.readFully(handlerType);
                    isSound = new String(handlerType, r1.a_2.a).equals("soun");
                } else {
                    isSound = false;
                }
                if (isSound) {
                    audioTrack = track;
                    break;
                }
            }
            if (audioTrack == null) {
                throw new IllegalStateException("no audio track");
            }

            Mp4Box mediaHeader = findBox(in, audioTrack, "mdia", "");
            Mp4Box sampleTable = findBox(in, audioTrack, "mdia", "minf", "");
            // The first byte is the version and the next three are flags. Version 1 has 64-bit
            // times and a 64-bit duration, any other version has 32-bit ones, and the timescale is
            // always read as a 32-bit unsigned value.
            in.seek(mediaHeader.dataOffset);
            int version = in.readUnsignedByte();
            in.skipBytes(3);
            long timescale;
            long duration;
            if (version != 1) {
                in.readInt();
                in.readInt();
                timescale = in.readInt() & 0xffffffffL;
                duration = in.readInt() & 0xffffffffL;
            } else {
                in.readLong();
                in.readLong();
                timescale = in.readInt() & 0xffffffffL;
                duration = in.readLong();
            }

            LinkedHashMap<String, Mp4Box> tables = new LinkedHashMap<>();
            // Direct children of the sample table are keyed by type, so a later box with the same
            // type replaces an earlier one.
            for (Mp4Box box : readBoxes(in, sampleTable.dataOffset, sampleTable.offset + sampleTable.size)) {
                tables.put(box.type, box);
            }

            Mp4Box descriptionBox = tables.get("");
            in.seek(descriptionBox.offset);
            // The whole box, header included, is read so it can be placed unchanged in the new
            // sample table. checkedLength keeps the size within int range and inside the file.
            byte[] sampleDescription = new byte[checkedLength(in, descriptionBox.offset, descriptionBox.size)];
            in.readFully(sampleDescription);
            Mp4Box timeToSampleBox = tables.get("");
            in.seek(timeToSampleBox.offset);
            byte[] timeToSample = new byte[checkedLength(in, timeToSampleBox.offset, timeToSampleBox.size)];
            in.readFully(timeToSample);

            Mp4Box sizeBox = tables.get("");
            long headerSkip = 4;
            // Skips the 4-byte version/flags to reach the default sample size and the sample
            // count.
            in.seek(sizeBox.dataOffset + headerSkip);
            long defaultSize = in.readInt() & 0xffffffffL;
            long sampleCountValue = in.readInt() & 0xffffffffL;
            // Bounds the count before the array is allocated. For example, with default size 0 and
            // 4,000 bytes left after the count, at most 1,000 sizes can be read, so a larger count
            // fails with EOFException. With a non-zero default size, the bound is the file length
            // divided by that size.
            long maxSampleCount = defaultSize != 0L ? in.length() / defaultSize
                    : (in.length() - in.getFilePointer()) / 4;
            if (sampleCountValue > maxSampleCount || sampleCountValue > Integer.MAX_VALUE) {
                throw new EOFException();
            }
            int sampleCount = (int) sampleCountValue;
            long[] sampleSizes = new long[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                // A non-zero default size means every sample has that size and no size table is
                // read.
                sampleSizes[i] = defaultSize != 0L ? defaultSize : in.readInt() & 0xffffffffL;
            }

            ArrayList<Long> chunkOffsets = new ArrayList<>();
            // Offsets come from the 32-bit table when stco exists, otherwise from the table with
            // 8-byte entries. Each count is bounded by the bytes left in the file.
            Mp4Box stco = tables.get("stco");
            if (stco != null) {
                in.seek(stco.dataOffset + headerSkip);
                long count = in.readInt() & 0xffffffffL;
                if (count > (in.length() - in.getFilePointer()) / 4) {
                    throw new EOFException();
                }
                for (long k = 0L; k < count; k += 1L) {
                    chunkOffsets.add(Long.valueOf(in.readInt() & 0xffffffffL));
                }
            } else {
                Mp4Box largeOffsetBox = tables.get("");
                in.seek(largeOffsetBox.dataOffset + headerSkip);
                long count = in.readInt() & 0xffffffffL;
                if (count > (in.length() - in.getFilePointer()) / 8) {
                    throw new EOFException();
                }
                for (long k = 0L; k < count; k += 1L) {
                    chunkOffsets.add(Long.valueOf(in.readLong()));
                }
            }

            // sample-to-chunk entries: first chunk and samples per chunk
            Mp4Box chunkMapBox = tables.get("");
            // Each entry is 12 bytes: the 1-based first chunk, the samples per chunk, and a
            // description index that is read and dropped.
            in.seek(chunkMapBox.dataOffset + headerSkip);
            long entryCountValue = in.readInt() & 0xffffffffL;
            if (entryCountValue > (in.length() - in.getFilePointer()) / 12) {
                throw new EOFException();
            }
            int entryCount = (int) entryCountValue;
            ArrayList<long[]> chunkMap = new ArrayList<>();
            for (int i = 0; i < entryCount; i++) {
                long firstChunk = in.readInt() & 0xffffffffL;
                int samplesPerChunk = in.readInt();
                in.readInt();
                chunkMap.add(new long[]{firstChunk, samplesPerChunk & 0xffffffffL});
            }

            // Rebuilds each sample's absolute offset. With entries (1,10) and (5,4), chunk indexes
            // 0 to 3 hold 10 samples each and chunk index 4 onward holds 4 each. Inside a chunk,
            // samples follow one another from the chunk offset, each adding its size. The loop
            // ends when either chunks or samples run out, and samples never reached keep offset 0.
            long[] sampleOffsets = new long[sampleCount];
            int chunkCount = chunkOffsets.size();
            int chunk = 0;
            int sample = 0;
            while (chunk < chunkCount && sample < sampleCount) {
                long[] entry = null;
                // Searches from the last entry backward for a first chunk no greater than chunk +
                // 1, because first-chunk numbers are 1-based. If the first entry starts after the
                // current chunk, no entry matches and NoSuchElementException is thrown.
                for (int e = chunkMap.size() - 1; e >= 0; e--) {
                    if (chunkMap.get(e)[0] <= chunk + 1) {
                        entry = chunkMap.get(e);
                        break;
                    }
                }
                if (entry == null) {
                    throw new NoSuchElementException("List contains no element matching the predicate.");
                }
                long position = chunkOffsets.get(chunk);
                for (long k = 0L; k < entry[1] && sample < sampleCount; sample++, k += 1L) {
                    sampleOffsets[sample] = position;
                    position += sampleSizes[sample];
                }
                chunk++;
            }

            // For example, a duration of 441,000 at timescale 44,100 gives 10.0 seconds.
            double durationSeconds = (double) duration / timescale;
            long audioSize = 0L;
            for (long size : sampleSizes) {
                audioSize += size;
            }
            // A chapter track and chapter list are built only for more than one chapter.
            boolean hasChapters = chapters.size() > 1;
            ArrayList<byte[]> chapterSamples = new ArrayList<>();
            ArrayList<Long> chapterDurations = new ArrayList<>();
            if (hasChapters) {
                int chapterCount = chapters.size();
                int next;
                for (int i = 0; i < chapterCount; i = next) {
                    CharSequence title = (CharSequence) ((Z0.a_2) chapters.get(i)).b;
                    // An empty title is replaced by the chapter's 1-based position, so the third
                    // chapter becomes "3".
                    if (title.length() == 0) {
                        title = String.valueOf(i + 1);
                    }
                    // A 5-byte title gives a 7-byte sample that starts with 00 05.
                    byte[] titleBytes = ((String) title).getBytes(r1.a_2.a);
                    // text sample: 16-bit length followed by the title
                    chapterSamples.add(concat(concat(new byte[]{(byte) (titleBytes.length >> 8),
                            (byte) titleBytes.length}, titleBytes), new byte[]{}));
                    next = i + 1;
                    // A chapter ends where the next one starts, and the last one ends at the track
                    // duration. The difference, in milliseconds, is passed through u3.c and never
                    // stored below 100.
                    double end = next < chapters.size()
                            ? ((Number) ((Z0.a_2) chapters.get(next)).f).doubleValue() : durationSeconds;
                    double start = ((Number) ((Z0.a_2) chapters.get(i)).f).doubleValue();
                    chapterDurations.add(Long.valueOf(Math.max(100L, u3.c((end - start) * 1000))));
                }
            }
            long chapterSize = 0L;
            for (byte[] chapterSample : chapterSamples) {
                chapterSize += (long) chapterSample.length;
            }

            // The 1,000,000-byte margin is added to the sample bytes before comparing with the
            // unsigned 32-bit maximum. When the sum exceeds it, 64-bit chunk offsets and a 64-bit
            // mdat size are used.
            boolean largeOffsets = audioSize + chapterSize + 1000000 > 4294967295L;
            String brand = alternateBrand ? "" : "";
            byte[][] ftypParts = new byte[6][];
            // The brand is written as the major brand and again as the first compatible brand,
            // with minor version 0, and the compatible list ends with isom.
            ftypParts[0] = stringBytes(brand);
            ftypParts[1] = uint32(0);
            ftypParts[2] = stringBytes(brand);
            ftypParts[3] = stringBytes("");
            ftypParts[4] = stringBytes("");
            ftypParts[5] = stringBytes("isom");
            byte[] ftyp = box(concat(ftypParts), "ftyp");

            // the moov box comes before mdat, so its size is needed for the offsets
            int moovLength = moovBox(durationSeconds, hasChapters, sampleSizes, sampleDescription, timeToSample,
                    largeOffsets, timescale, duration, chapterSamples, chapterDurations, info, chapters, 0L).length;
            // A 64-bit mdat header takes 16 bytes, the plain form 8.
            long mdatHeaderLength = largeOffsets ? 16 : 8;
            // The pass with offset 0 gives the correct length only because moov's size does not
            // depend on the offset values: each offset's width is fixed by largeOffsets. For
            // example, a 32-byte ftyp, a 5,000-byte moov and an 8-byte mdat header put the first
            // audio sample at 5,040.
            byte[] moovBytes = moovBox(durationSeconds, hasChapters, sampleSizes, sampleDescription, timeToSample,
                    largeOffsets, timescale, duration, chapterSamples, chapterDurations, info, chapters,
                    ftyp.length + moovLength + mdatHeaderLength);

            // Output goes to a sibling file ending in .tmp, which replaces the target only after
            // the stream has been closed.
            File temp = new File(output.getPath() + ".tmp");
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temp), 1048576)) {
                out.write(ftyp);
                out.write(moovBytes);
                // The mdat size includes its own header as well as the audio and chapter bytes.
                long mdatSize = mdatHeaderLength + audioSize + chapterSize;
                if (!largeOffsets) {
                    out.write(uint32(mdatSize));
                    out.write(stringBytes("mdat"));
                } else {
                    // The size field 1, then the type, then the 64-bit size: the same form that
                    // readBoxes accepts.
                    out.write(uint32(1));
                    out.write(stringBytes("mdat"));
                    out.write(uint64(mdatSize));
                }
                // The buffer starts at 64 KiB and grows to the largest sample seen, never
                // shrinking. Samples are copied in table order, which matches the consecutive
                // offsets moovBox computed.
                byte[] buffer = new byte[65536];
                for (int i = 0; i < sampleCount; i++) {
                    // A sample range outside the input file fails with EOFException before any
                    // seek.
                    int length = checkedLength(in, sampleOffsets[i], sampleSizes[i]);
                    if (buffer.length < length) {
                        buffer = new byte[length];
                    }
                    in.seek(sampleOffsets[i]);
                    in.readFully(buffer, 0, length);
                    out.write(buffer, 0, length);
                }
                // Chapter samples follow all audio in list order, matching the chapter offsets in
                // moovBox.
                for (byte[] chapterSample : chapterSamples) {
                    out.write(chapterSample);
                }
            }
            // REPLACE_EXISTING lets the move overwrite an existing output file.
            Files.move(temp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The moov holds a movie header, the audio trak, an optional chapter text trak and a user-data
     * box. dataOffset is the absolute file position where mdat's payload starts. Sample offsets
     * are derived from it by adding each size in turn, audio first and chapters after.
     */
    public static final byte[] moovBox(double durationSeconds, boolean hasChapters, long[] sampleSizes,
            byte[] sampleDescription, byte[] timeToSample, boolean largeOffsets, long timescale, long duration,
            ArrayList<byte[]> chapterSamples, ArrayList<Long> chapterDurations, BookInfo info, List chapters,
            long dataOffset) throws IOException {
        // The movie header uses timescale 1000, so its duration and both track durations are in
        // milliseconds.
        long durationMs = u3.c(1000 * durationSeconds);
        ArrayList<byte[]> boxes = new ArrayList<>();
        // The next track id is one past the highest id used: the audio track is 1 and the chapter
        // track is 2.
        int nextTrackId = hasChapters ? 3 : 2;
        byte[][] headerParts = new byte[11][];
        long zero = 0;
        headerParts[0] = uint32(zero);
        headerParts[1] = uint32(zero);
        headerParts[2] = uint32(zero);
        headerParts[3] = uint32(1000);
        headerParts[4] = uint32(durationMs);
        headerParts[5] = uint32(65536);
        headerParts[6] = uint16(256);
        byte[] reserved = new byte[10];
        byte[] predefined = new byte[24];
        byte[] nextTrack = uint32(nextTrackId);
        byte[] matrix = Mp4Builder.MATRIX;
        headerParts[7] = reserved;
        headerParts[8] = matrix;
        headerParts[9] = predefined;
        headerParts[10] = nextTrack;
        boxes.add(box(concat(headerParts), ""));

        // Each sample gets its own chunk at consecutive offsets. With dataOffset 5,040 and sizes
        // 300 and 310, the offsets are 5,040 and 5,340, and dataOffset ends at 5,650, where
        // chapter samples start.
        ArrayList<Long> sampleOffsets = new ArrayList<>();
        for (long size : sampleSizes) {
            sampleOffsets.add(Long.valueOf(dataOffset));
            dataOffset += size;
        }
        // A single entry of one sample per chunk matches the one-offset-per-sample list above.
        byte[] chunkMap = stscBox();
        List<Long> sizes = new ArrayList<>(sampleSizes.length);
        for (long size : sampleSizes) {
            sizes.add(Long.valueOf(size));
        }
        byte[][] mediaParts = new byte[3][];
        byte[][] infoParts = new byte[3][];
        // The source's copied boxes come first, then the rebuilt chunk map, size table and offset
        // table.
        byte[] sampleTable = box(concat(sampleDescription, timeToSample, chunkMap, stszBox(sizes),
                chunkOffsetBox(sampleOffsets, largeOffsets)), "");
        infoParts[0] = box(new byte[8], "");
        infoParts[1] = dinfBox();
        infoParts[2] = sampleTable;
        byte[] minf = box(concat(infoParts), "minf");
        mediaParts[0] = mdhdBox(timescale, duration);
        mediaParts[1] = hdlrBox("soun", "SoundHandler");
        mediaParts[2] = minf;
        byte[] mdia = box(concat(mediaParts), "mdia");
        // The chap reference names track 2, which links the audio track to the chapter text track;
        // it is present only when there are chapters.
        byte[] trackReference = hasChapters ? box(box(uint32(2), "chap"), "tref") : new byte[0];
        boxes.add(box(concat(tkhdBox(1, durationMs, 7, true), trackReference, mdia), "trak"));

        if (hasChapters) {
            // text track holding the chapter titles
            ArrayList<Long> chapterOffsets = new ArrayList<>();
            // Chapter offsets continue from where the audio samples ended.
            for (byte[] chapterSample : chapterSamples) {
                chapterOffsets.add(Long.valueOf(dataOffset));
                dataOffset += (long) chapterSample.length;
            }
            // The timing body has version/flags, an entry count, then one entry per chapter with
            // sample count 1 and the chapter's duration in milliseconds.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(uint32(zero));
            stream.write(uint32(chapterDurations.size()));
            for (Long chapterDuration : chapterDurations) {
                stream.write(uint32(1));
                stream.write(uint32(chapterDuration.longValue()));
            }
            byte[][] descriptionParts = new byte[3][];
            byte[] textEntry = concat(new byte[]{}, new byte[36]);
            descriptionParts[0] = uint32(zero);
            descriptionParts[1] = uint32(1);
            descriptionParts[2] = textEntry;
            byte[] textDescription = box(concat(descriptionParts), "");
            byte[] timesBody = stream.toByteArray();
            byte[] textTimes = box(timesBody, "");
            byte[] textChunkMap = stscBox();
            ArrayList<Long> textSizes = new ArrayList<>(chapterSamples.size());
            for (byte[] chapterSample : chapterSamples) {
                textSizes.add(Long.valueOf(chapterSample.length));
            }
            byte[] textSampleTable = box(concat(textDescription, textTimes, textChunkMap, stszBox(textSizes),
                    chunkOffsetBox(chapterOffsets, largeOffsets)), "");
            byte[] textMediaHeader = box(concat(box(concat(uint32(zero), new byte[]{}), "gmin"),
                    box(concat(concat(concat(concat(new byte[]{}, new byte[14]), new byte[]{}),
                    new byte[14]), new byte[]{}), "text")), "");
            // Because each chapter duration is at least 100, this total can exceed the audio
            // duration.
            long chapterTotal = 0L;
            for (Number number : chapterDurations) {
                chapterTotal += number.longValue();
            }
            byte[][] trackParts = new byte[2][];
            byte[] textMedia = box(concat(mdhdBox(1000L, chapterTotal), hdlrBox("text", "ChapterHandler"),
                    box(concat(textMediaHeader, dinfBox(), textSampleTable), "minf")), "mdia");
            // The text track gets id 2, the movie's millisecond duration and no volume.
            trackParts[0] = tkhdBox(2, durationMs, 6, false);
            trackParts[1] = textMedia;
            boxes.add(box(concat(trackParts), "trak"));
        }

        ArrayList<byte[]> userData = new ArrayList<>();
        if (hasChapters) {
            // chapter list with start times in 100 ns units
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(uint32(16777216));
            stream.write(uint32(zero));
            // The count is capped at 255 so it fits in one byte, and
            // ByteArrayOutputStream.write(int) writes only the low 8 bits. Chapters beyond 255 are
            // left out of this list.
            stream.write(Math.min(255, chapters.size()));
            int count = Math.min(255, chapters.size());
            for (int i = 0; i < count; i++) {
                // Start seconds times 10,000,000: 90.5 s gives 905,000,000, passed through u3.c
                // and written as 64 bits.
                stream.write(uint64(u3.c(((Number) ((Z0.a_2) chapters.get(i)).f).doubleValue() * 10000000)));
                CharSequence title = (CharSequence) ((Z0.a_2) chapters.get(i)).b;
                if (title.length() == 0) {
                    title = String.valueOf(i + 1);
                }
                byte[] titleBytes = ((String) title).getBytes(r1.a_2.a);
                // Titles are cut to 255 bytes so their length fits the one-byte prefix written
                // next.
                if (titleBytes.length > 255) {
                    titleBytes = Arrays.copyOf(titleBytes, 255);
                }
                stream.write(titleBytes.length);
                stream.write(titleBytes);
            }
            byte[] chapterList = stream.toByteArray();
            userData.add(box(chapterList, ""));
        }

        ArrayList<byte[]> items = new ArrayList<>();
        // Items are added in fixed order, and addTextAtom skips empty values. The title and the
        // author each appear twice.
        addTextAtom(items, "", (String) info.title);
        addTextAtom(items, "", (String) info.title);
        addTextAtom(items, "", (String) info.author);
        addTextAtom(items, "", (String) info.author);
        addTextAtom(items, "", (String) info.narrator);
        addTextAtom(items, "", "Audiobook");
        addTextAtom(items, "", (String) info.year);
        // The description is added only when non-empty, once more under the desc type.
        if (((String) info.description).length() > 0) {
            addTextAtom(items, "", (String) info.description);
            addTextAtom(items, "desc", (String) info.description);
        }
        byte[] cover = (byte[]) info.cover;
        if (cover != null) {
            // An empty cover array is treated the same as no cover.
            if (cover.length == 0) {
                cover = null;
            }
            if (cover != null) {
                // data type 14 for PNG, 13 for JPEG
                boolean isPng = cover.length > 1 && cover[0] == -119 && cover[1] == 80;
                items.add(box(box(concat(uint32(isPng ? 14 : 13), uint32(zero), cover), "data"), "covr"));
            }
        }
        // A meta box is added only when there are items. It holds version/flags, a handler with
        // mdir and appl, then an ilst of the items in insertion order.
        if (!items.isEmpty()) {
            byte[][] metaParts = new byte[3][];
            byte[][] handlerParts = new byte[7][];
            byte[] handlerVersion = uint32(zero);
            byte[] handlerPredefined = uint32(zero);
            byte[] handlerType = stringBytes("mdir");
            byte[] handlerVendor = stringBytes("appl");
            byte[] handlerFlags = uint32(zero);
            byte[] handlerMask = uint32(zero);
            byte[] handlerName = new byte[1];
            handlerParts[0] = handlerVersion;
            handlerParts[1] = handlerPredefined;
            handlerParts[2] = handlerType;
            handlerParts[3] = handlerVendor;
            handlerParts[4] = handlerFlags;
            handlerParts[5] = handlerMask;
            handlerParts[6] = handlerName;
            byte[] handler = box(concat(handlerParts), "");
            metaParts[0] = uint32(zero);
            metaParts[1] = handler;
            byte[][] itemArray = items.toArray(new byte[0][]);
            metaParts[2] = box(concat(Arrays.copyOf(itemArray, itemArray.length)), "ilst");
            userData.add(box(concat(metaParts), "meta"));
        }
        byte[][] userDataArray = userData.toArray(new byte[0][]);
        // The user-data box is always added, even with no chapters or items, in which case it is
        // just an 8-byte header.
        boxes.add(box(concat(Arrays.copyOf(userDataArray, userDataArray.length)), ""));
        byte[][] boxArray = boxes.toArray(new byte[0][]);
        // Children keep the order in which they were added: the header, the audio trak, the text
        // trak if any, then user data.
        return box(concat(Arrays.copyOf(boxArray, boxArray.length)), "moov");
    }

    /** Sample-to-chunk box with a single entry of one sample per chunk. */
    public static byte[] stscBox() {
        // Version/flags 0 and one entry: first chunk 1, one sample per chunk, description index 1.
        byte[][] parts = new byte[5][];
        parts[0] = uint32(0);
        long one = 1;
        parts[1] = uint32(one);
        parts[2] = uint32(one);
        parts[3] = uint32(one);
        parts[4] = uint32(one);
        return box(concat(parts), "");
    }

    /**
     * A sample size of 0 signals that a per-sample table follows the count. Each size is written
     * as its low 32 bits.
     */
    public static byte[] stszBox(List<? extends Number> sizes) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        long zero = 0;
        stream.write(uint32(zero));
        stream.write(uint32(zero));
        stream.write(uint32(sizes.size()));
        for (Number size : sizes) {
            stream.write(uint32(size.longValue()));
        }
        byte[] body = stream.toByteArray();
        return box(body, "");
    }

    /**
     * flags is written as a full 32-bit word, so the version byte is always 0. For example, flags
     * 7 gives 00 00 00 07. Times, width and height are zero, and the volume is non-zero only for
     * the audio track.
     */
    public static byte[] tkhdBox(int trackId, long duration, int flags, boolean audio) {
        byte[] versionAndFlags = uint32(flags);
        long zero = 0;
        byte[] creationTime = uint32(zero);
        byte[] modificationTime = uint32(zero);
        byte[] id = uint32(trackId);
        byte[] reserved = uint32(zero);
        byte[] trackDuration = uint32(duration);
        byte[] reserved2 = new byte[8];
        byte[] layer = uint16(0);
        byte[] alternateGroup = uint16(0);
        int volume = audio ? 256 : 0;
        byte[][] parts = new byte[14][];
        parts[0] = versionAndFlags;
        byte[] volumeBytes = uint16(volume);
        byte[] reserved3 = uint16(0);
        byte[] width = uint32(zero);
        byte[] height = uint32(zero);
        byte[] matrix = Mp4Builder.MATRIX;
        parts[1] = creationTime;
        parts[2] = modificationTime;
        parts[3] = id;
        parts[4] = reserved;
        parts[5] = trackDuration;
        parts[6] = reserved2;
        parts[7] = layer;
        parts[8] = alternateGroup;
        parts[9] = volumeBytes;
        parts[10] = reserved3;
        parts[11] = matrix;
        parts[12] = width;
        parts[13] = height;
        return box(concat(parts), "");
    }

    public static byte[] uint16(int value) {
        // Keeps the low 16 bits big-endian: 0x1234 gives 12 34.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] uint32(long value) {
        // Keeps the low 32 bits big-endian: 0x12345678 gives 12 34 56 78, and 0x100000005 gives 00
        // 00 00 05.
        return new byte[]{(byte) (int) (value >> 24), (byte) (int) (value >> 16), (byte) (int) (value >> 8),
                (byte) (int) value};
    }

    public static byte[] uint64(long value) {
        // High word then low word; the unsigned shift keeps the top bits of a negative value from
        // spreading.
        return concat(uint32(value >>> 32), uint32(value & 0xffffffffL));
    }

    /** Adds a text metadata item unless the value is empty. */
    public static final void addTextAtom(ArrayList<byte[]> items, String type, String value) {
        // Each item wraps a data box whose body is type 1, locale 0, then the raw value bytes.
        if (value.length() > 0) {
            byte[][] parts = new byte[3][];
            parts[0] = uint32(1);
            parts[1] = uint32(0);
            parts[2] = value.getBytes(r1.a_2.a);
            items.add(box(box(concat(parts), "data"), type));
        }
    }

    private static int checkedLength(RandomAccessFile file, long offset, long length) throws IOException {
        // With a 100-byte file, offset 90 and length 20, the check 20 > 100 − 90 fails, so
        // EOFException is thrown. Negative values or lengths over Integer.MAX_VALUE fail the same
        // way.
        if (offset < 0L || length < 0L || length > Integer.MAX_VALUE || length > file.length() - offset) {
            throw new EOFException();
        }
        return (int) length;
    }

    /**
     * The cast to T is erased, so the original throwable, checked or not, is thrown as-is. The
     * declared return value is never produced and exists only so callers can write throw
     * sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
