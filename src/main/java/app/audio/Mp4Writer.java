/*
 * Copies the audio track of an MP4 source file into a new file. The new file gets a rebuilt movie
 * box, an optional chapter text track and metadata items. writeAudiobook parses the source's box
 * tree with readBoxes and findBox, and reads the sample sizes, chunk offsets and sample-to-chunk
 * runs to find where each sample lies. It then calls buildMovie twice: first with a data start of
 * 0 to learn the moov length, then with the real offset of the media data. The output is written
 * in this order: ftyp, moov, the mdat header, the audio samples in source order, then the chapter
 * samples. The small builders (wrapBox, concat, intBytes and the rest) assemble big-endian box
 * bytes entirely in memory.
 */
package app.audio;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.math.MathKt;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import media.AudioMetadata;

// Writes an MP4 audio file from the audio track of a source file, adding a chapter text track
// and metadata items.
public abstract class Mp4Writer {

    // identity matrix written into the movie and track headers
    public static final byte[] IDENTITY_MATRIX = concat(
        intBytes(0x10000), intBytes(0), intBytes(0), intBytes(0),
        intBytes(0x10000), intBytes(0), intBytes(0), intBytes(0),
        intBytes(0x40000000));

    /**
     * Each chapter pair holds a name String first and a start time in seconds (a Number) second.
     * The source stays open for the whole copy, and the output replaces dst only after every byte
     * has been written.
     */
    public static void writeAudiobook(
            File src, File dst, List<Pair> chapters, AudioMetadata meta,
            boolean fixReleaseDate) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(src, "r")) {
            // locate moov and the tracks inside it
            BoxHeader moovHdr = null;
            // Scans the top-level boxes across the whole file and takes the first moov it meets.
            for (BoxHeader b : readBoxes(in, 0, in.length()))
                if (b.type.equals("moov")) { moovHdr = b; break; }
            if (moovHdr == null) throw new NoSuchElementException("Collection contains no element matching the predicate.");
            // Each later read of a child list starts from a parent's body offset and ends at that
            // parent's start plus its size.
            List<BoxHeader> moovBoxes = readBoxes(in, moovHdr.body, moovHdr.start + moovHdr.size);

            List<BoxHeader> traks = new ArrayList<>();
            for (BoxHeader b : moovBoxes) if (b.type.equals("trak")) traks.add(b);
            BoxHeader audTrak = null;
            // The audio track is the first trak whose mdia/hdlr handler type is "soun". Reading at
            // body + 8 skips the 4-byte version/flags and the 4 bytes after them.
            for (BoxHeader trak : traks) {
                BoxHeader handler = findBox(in, trak, "mdia", "hdlr");
                boolean isAudio;
                if (handler != null) {
                    in.seek(handler.body + 8);
                    byte[] handlerType = new byte[4];
                    in.readFully(handlerType);
                    isAudio = new String(handlerType, Charsets.UTF_8).equals("soun");
                } else {
                    isAudio = false;
                }
                if (isAudio) { audTrak = trak; break; }
            }
            if (audTrak == null) throw new IllegalStateException("no audio track");

            BoxHeader mediaHeader = findBox(in, audTrak, "mdia", "mdhd");
            BoxHeader sampleTable = findBox(in, audTrak, "mdia", "minf", "stbl");

            // timescale + duration
            in.seek(mediaHeader.body);
            // A version 1 media header uses 64-bit creation and modification times and a 64-bit
            // duration, while version 0 uses 32-bit fields. The two skipped reads in each branch
            // are those times, and the timescale is masked so it reads as unsigned.
            int version = in.readUnsignedByte();
            in.skipBytes(3);
            long timescale, duration;
            if (version == 1) {
                in.readLong(); in.readLong();
                timescale = in.readInt() & 0xFFFFFFFFL;
                duration = in.readLong();
            } else {
                in.readInt(); in.readInt();
                timescale = in.readInt() & 0xFFFFFFFFL;
                duration = in.readInt() & 0xFFFFFFFFL;
            }

            List<BoxHeader> tableChildren = readBoxes(in, sampleTable.body, sampleTable.start + sampleTable.size);
            // Keys the sample-table children by type; if a type appears twice, put keeps the later
            // box.
            Map<String, BoxHeader> tableBoxes = new LinkedHashMap<>(Math.max(16, MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(tableChildren, 10))));
            for (BoxHeader c : tableChildren) tableBoxes.put(c.type, c);

            BoxHeader descriptionBox = tableBoxes.get("stsd");
            // The stsd and stts boxes are copied whole, header included, and reused unchanged in
            // the new table, because the samples themselves are copied byte for byte.
            byte[] sampleDescriptions = readWholeBox(in, descriptionBox);
            BoxHeader timeToSampleBox = tableBoxes.get("stts");
            byte[] timeToSample = readWholeBox(in, timeToSampleBox);
            BoxHeader sizeBox = tableBoxes.get("stsz");
            // Skips version/flags and reads the uniform sample size, then the sample count.
            in.seek(sizeBox.body + 4);
            long uniformSize = in.readInt() & 0xFFFFFFFFL;
            int sampleCount = (int) (in.readInt() & 0xFFFFFFFFL);
            // A uniform size of 0 means a table of 4-byte sizes follows at body + 12, where the
            // file pointer already sits. Otherwise the count is bounded by file length / size; for
            // example, a 10,000,000-byte file with a uniform size of 1000 allows at most 10,000
            // samples.
            if (uniformSize == 0) {
                checkEntries(in, sizeBox, sizeBox.body + 12, sampleCount, 4);
            } else if (sampleCount < 0 || sampleCount > in.length() / uniformSize) {
                throw new IOException("malformed sample size table");
            }

            long[] sampleSizes = new long[sampleCount];
            long size = 0;
            for (int i = 0; i < sampleCount; i++) {
                if (uniformSize != 0) { size = uniformSize; } else { size = in.readInt() & 0xFFFFFFFFL; }
                // Each size must fit in an int, because it later becomes a read length and a
                // buffer size.
                if (size > Integer.MAX_VALUE || size > in.length())
                    throw new IOException("malformed sample size table");
                sampleSizes[i] = size;
            }

            List<Long> offsets = new ArrayList<>();
            // Chunk offsets come from stco (4-byte entries) or, when stco is absent, from co64
            // (8-byte entries). Both are checked against their box before being read.
            BoxHeader stcoOffs = tableBoxes.get("stco");
            if (stcoOffs != null) {
                in.seek(stcoOffs.body + 4);
                long count = in.readInt() & 0xFFFFFFFFL;
                checkEntries(in, stcoOffs, stcoOffs.body + 8, count, 4);
                for (long i = 0; i < count; i++) offsets.add(in.readInt() & 0xFFFFFFFFL);
            } else {
                BoxHeader wideOffs = tableBoxes.get("co64");
                in.seek(wideOffs.body + 4);
                long count = in.readInt() & 0xFFFFFFFFL;
                checkEntries(in, wideOffs, wideOffs.body + 8, count, 8);
                for (long i = 0; i < count; i++) offsets.add(in.readLong());
            }

            // runs of (first chunk, samples per chunk)
            BoxHeader runBox = tableBoxes.get("stsc");
            in.seek(runBox.body + 4);
            // Each stsc entry is 12 bytes: a 1-based first chunk, the samples per chunk, and a
            // description index that is read and discarded.
            long runCount = in.readInt() & 0xFFFFFFFFL;
            checkEntries(in, runBox, runBox.body + 8, runCount, 12);
            IntRange range = RangesKt.until(0, (int) runCount);
            List<Pair> runs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
            for (IntProgressionIterator it = (IntProgressionIterator) range.iterator(); it.hasNext();) {
                it.nextInt();
                long firstChunk = in.readInt() & 0xFFFFFFFFL;
                long perChunk = in.readInt() & 0xFFFFFFFFL;
                in.readInt();
                runs.add(new Pair(firstChunk, perChunk));
            }

            // per-sample offsets
            long[] sampleOffsets = new long[sampleCount];
            int chunkIdx = 0, s = 0;
            // Walks the chunks in order and finds the run that applies as the last run whose first
            // chunk is at or below the current 1-based chunk number. Samples in a chunk are
            // contiguous, so each sample's offset is the chunk offset plus the sizes of the
            // earlier samples in that chunk. For example, with runs (1,3) and (3,2), chunk offsets
            // 100/500/900 and 10-byte samples, the offsets are 100,110,120; 500,510,520; 900,910.
            for (int ci = 0; ci < offsets.size() && s < sampleCount; ci++) {
                Pair run = null;
                for (int idx = runs.size() - 1; idx >= 0; idx--)
                    if (((Number) runs.get(idx).getFirst()).longValue() <= chunkIdx + 1) { run = runs.get(idx); break; }
                // Thrown when no run covers the chunk, as happens when the first run starts after
                // chunk 1.
                if (run == null) throw new NoSuchElementException("List contains no element matching the predicate.");
                long n = ((Number) run.getSecond()).longValue();
                long off = offsets.get(ci);
                for (long j = 0; j < n && s < sampleCount; j++, s++) {
                    sampleOffsets[s] = off;
                    off += sampleSizes[s];
                }
                chunkIdx++;
            }

            double totalDurSec = (double) duration / timescale;
            long totalAudioBytes = 0;
            for (long v : sampleSizes) totalAudioBytes += v;

            // chapter text-track sample payloads
            boolean hasChapters = chapters.size() > 1;
            ArrayList<byte[]> chapSamples = new ArrayList<>();
            ArrayList<Long> chapDurs = new ArrayList<>();
            if (hasChapters) {
                int n = chapters.size();
                for (int i = 0; i < n; i++) {
                    String name = (String) chapters.get(i).getFirst();
                    if (name.length() == 0) name = String.valueOf(i + 1);
                    byte[] nb = name.getBytes(Charsets.UTF_8);
                    // A sample is the name's UTF-8 length as two big-endian bytes, then the name,
                    // then a fixed 12-byte tail.
                    byte[] sample = ArraysKt.plus(ArraysKt.plus(new byte[]{(byte) (nb.length >> 8), (byte) nb.length},
                            nb), new byte[]{0, 0, 0, 12, 101, 110, 99, 100, 0, 0, 1, 0});
                    chapSamples.add(sample);
                    // A chapter lasts until the next chapter's start, and the last one lasts until
                    // the end of the audio. The duration is rounded to milliseconds with a floor
                    // of 100; for example, starts at 0 and 61.2344 s give 61234 ms, and
                    // out-of-order starts give 100.
                    double end = (i + 1 < n) ? ((Number) chapters.get(i + 1).getSecond()).doubleValue() : totalDurSec;
                    double dur = end - ((Number) chapters.get(i).getSecond()).doubleValue();
                    chapDurs.add(Math.max(100L, MathKt.roundToLong(dur * 1000)));
                }
            }
            long chapTotalBytes = 0;
            for (byte[] so : chapSamples) chapTotalBytes += so.length;

            // Switches to 64-bit chunk offsets and a 64-bit mdat header when the media bytes, plus
            // 1,000,000 bytes of headroom for the boxes ahead of mdat, pass the 32-bit range.
            boolean wide = totalAudioBytes + chapTotalBytes + 1_000_000L > 0xFFFFFFFFL;

            // The major brand is "M4B " when fixReleaseDate is set and "M4A " otherwise, followed
            // by minor version 0 and four compatible brands.
            String brand = fixReleaseDate ? "M4B " : "M4A ";
            byte[] ftyp = wrapBox(concat(
                    stringBytes(brand), intBytes(0), stringBytes(brand),
                    stringBytes("M4A "), stringBytes("mp42"), stringBytes("isom")), "ftyp");

            // Offsets are written at a fixed width chosen by wide, so the moov length does not
            // depend on dataStart. The first build with 0 therefore gives the exact size.
            // dataStart then adds the mdat header (16 bytes wide, 8 otherwise), and both builds
            // must use the same wide flag.
            byte[] moovPlaceholder = buildMovie(
                    totalDurSec, hasChapters, sampleSizes, sampleDescriptions, timeToSample, wide, timescale,
                    duration, chapSamples, chapDurs, meta, chapters, 0);
            long dataStart = ftyp.length + moovPlaceholder.length + (wide ? 16 : 8);
            byte[] moov = buildMovie(
                    totalDurSec, hasChapters, sampleSizes, sampleDescriptions, timeToSample, wide, timescale,
                    duration, chapSamples, chapDurs, meta, chapters, dataStart);

            // Writing goes to a ".tmp" sibling and is moved over dst afterwards, so an existing
            // dst is replaced only once the write has finished.
            File tmp = new File(dst.getPath() + ".tmp");
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmp), 1 << 20)) {
                out.write(ftyp);
                out.write(moov);
                // The mdat size counts its own header. In wide form the 32-bit size field holds 1
                // and the real size follows the type as 64 bits.
                long chunk = (wide ? 16 : 8) + totalAudioBytes + chapTotalBytes;
                if (wide) {
                    out.write(intBytes(1));
                    out.write(stringBytes("mdat"));
                    out.write(longBytes(chunk));
                } else {
                    out.write(intBytes(chunk));
                    out.write(stringBytes("mdat"));
                }
                // The buffer grows to the largest sample. Samples are read from their source
                // offsets and written back to back, which matches the consecutive offsets
                // buildMovie put in moov.
                byte[] buf = new byte[1 << 16];
                for (int i = 0; i < sampleCount; i++) {
                    int ss = (int) sampleSizes[i];
                    if (buf.length < ss) buf = new byte[ss];
                    in.seek(sampleOffsets[i]);
                    in.readFully(buf, 0, ss);
                    out.write(buf, 0, ss);
                }
                // Chapter samples follow the audio, where buildMovie placed their offsets.
                for (byte[] so : chapSamples) out.write(so);
            }
            Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Builds the whole moov box: an mvhd with timescale 1000, audio track 1, optional chapter
     * track 2, and udta. Every chunk holds one sample, so the chunk-offset lists are simply the
     * sample offsets laid out from dataStart. The output length is the same for any dataStart.
     */
    public static final byte[] buildMovie(
            double totalDurSec, boolean hasChapters, long[] sampleSizes, byte[] sampleDescriptions,
            byte[] timeToSample, boolean wide, long timescale, long duration, ArrayList<byte[]> chapSamples,
            ArrayList<Long> chapDurs, AudioMetadata meta, List<Pair> chapters,
            long dataStart) throws IOException {
        // The movie duration is in milliseconds to match the 1000 timescale written into mvhd and
        // tkhd.
        long movieDur = MathKt.roundToLong(1000 * totalDurSec);
        List<byte[]> moovChildren = new ArrayList<>();
        int nextTrackId = hasChapters ? 3 : 2;

        // intBytes keeps only the low 32 bits of movieDur, since this mvhd uses the 32-bit layout.
        byte[][] movieHeaderParts = {
            intBytes(0), intBytes(0), intBytes(0), intBytes(1000), intBytes(movieDur),
            intBytes(0x10000), shortBytes(0x100), new byte[10], IDENTITY_MATRIX,
            new byte[24], intBytes(nextTrackId)
        };
        moovChildren.add(wrapBox(concat(movieHeaderParts), "mvhd"));

        // build audio sample offsets
        ArrayList<Long> soffs = new ArrayList<>();
        long curOff = dataStart;
        // Sample i starts at dataStart plus the sizes of the samples before it. For example,
        // dataStart 5000 with sizes 300 and 310 gives 5000 and 5300, and leaves curOff at 5610,
        // where the chapter data starts.
        for (long ss : sampleSizes) { soffs.add(curOff); curOff += ss; }
        byte[] sampleToChunk = buildSampleToChunk();

        List<?> sizeList;
        // Each branch gives a list with the same sizes in the same order for buildSampleSizes.
        if (sampleSizes.length == 0) {
            sizeList = CollectionsKt.emptyList();
        } else if (sampleSizes.length == 1) {
            sizeList = CollectionsKt.listOf(sampleSizes[0]);
        } else {
            ArrayList<Long> allSizes = new ArrayList<>(sampleSizes.length);
            for (long s : sampleSizes) allSizes.add(s);
            sizeList = allSizes;
        }
        // The table children go in this order: the source stsd, the source stts, stsc, stsz, then
        // stco or co64.
        byte[] audTable = wrapBox(concat(sampleDescriptions, timeToSample, sampleToChunk, buildSampleSizes(sizeList),
                buildChunkOffsets(soffs, wide)), "stbl");
        // The smhd body is 8 zero bytes.
        byte[] audMinf = wrapBox(concat(wrapBox(new byte[8], "smhd"), buildDinf(), audTable), "minf");
        byte[] audMdia = wrapBox(concat(
                buildMediaHeader(timescale, duration),
                buildHandler("soun", "SoundHandler"),
                audMinf), "mdia");

        // The chap reference points the audio track at track id 2, the chapter track.
        byte[] tref = hasChapters
                ? wrapBox(wrapBox(intBytes(2), "chap"), "tref") : new byte[0];
        // The track header flags follow the standard bits: 7 is enabled, in movie and in preview,
        // and the chapter track's 6 leaves out enabled.
        moovChildren.add(wrapBox(concat(buildTrackHeader(1, movieDur, 7, true), tref, audMdia), "trak"));

        if (hasChapters) {
            ArrayList<Long> choffs = new ArrayList<>();
            // Chapter sample offsets continue from the end of the audio data.
            long off = curOff;
            for (byte[] cs : chapSamples) { choffs.add(off); off += cs.length; }
            // Each time-to-sample entry has a count of 1 and the chapter's millisecond duration,
            // in step with the chapter media timescale of 1000.
            ByteArrayOutputStream elst = new ByteArrayOutputStream();
            elst.write(intBytes(0));
            elst.write(intBytes(chapDurs.size()));
            for (Long cd : chapDurs) {
                elst.write(intBytes(1));
                elst.write(intBytes(cd));
            }
            // The sample description holds one fixed text sample entry.
            byte[] chapDescriptions = wrapBox(concat(
                    intBytes(0), intBytes(1), ArraysKt.plus(new byte[]{0, 0, 0, 52, 116, 101, 120, 116, 0, 0, 0, 0, 0, 0, 0, 1}, new byte[36])), "stsd");
            byte[] chapDurations = wrapBox(elst.toByteArray(), "stts");
            ArrayList<Long> chapSizes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(chapSamples, 10));
            for (byte[] cs : chapSamples) chapSizes.add((long) cs.length);
            byte[] chapTable = wrapBox(concat(chapDescriptions, chapDurations, buildSampleToChunk(),
                    buildSampleSizes(chapSizes), buildChunkOffsets(choffs, wide)), "stbl");
            byte[] chapMediaHeader = wrapBox(concat(
                    wrapBox(concat(intBytes(0), new byte[]{0, 64, -128, 0, -128, 0, -128, 0, 0, 0, 0, 0}), "gmin"),
                    wrapBox(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(new byte[]{0, 1}, new byte[14]), new byte[]{0, 1}),
                            new byte[14]), new byte[]{64, 0, 0, 0}), "text")), "gmhd");
            byte[][] chapMinfParts = {
                chapMediaHeader, buildDinf(), chapTable
            };
            // The chapter media duration is the sum of the clamped millisecond durations, so it
            // can differ from movieDur.
            long chapMdiaDur = 0;
            for (Long cd : chapDurs) chapMdiaDur += cd;
            byte[] chapMdia = wrapBox(concat(
                    buildMediaHeader(1000L, chapMdiaDur),
                    buildHandler("text", "ChapterHandler"),
                    wrapBox(concat(chapMinfParts), "minf")), "mdia");
            moovChildren.add(wrapBox(concat(buildTrackHeader(2, movieDur, 6, false), chapMdia), "trak"));
        }

        List<byte[]> udtaChildren = new ArrayList<>();
        // The chpl payload stores a count byte capped at 255, then for each chapter a 64-bit start
        // in units of 100 ns and a name of at most 255 UTF-8 bytes. For example, a start of 90.5 s
        // is stored as 905,000,000.
        if (hasChapters) {
            ByteArrayOutputStream ms = new ByteArrayOutputStream();
            ms.write(intBytes(0x1000000));
            ms.write(intBytes(0));
            // write(int) emits only the low byte, so the count is capped at 255 first.
            ms.write(Math.min(255, chapters.size()));
            int nch = Math.min(255, chapters.size());
            for (int i = 0; i < nch; i++) {
                Pair ch = chapters.get(i);
                ms.write(longBytes(MathKt.roundToLong(((Number) ch.getSecond()).doubleValue() * 10_000_000)));
                String name = (String) ch.getFirst();
                if (name.length() == 0) name = String.valueOf(i + 1);
                byte[] raw = name.getBytes(Charsets.UTF_8);
                // The name is cut to 255 bytes so its length fits the single length byte written
                // next.
                if (raw.length > 255) raw = Arrays.copyOf(raw, 255);
                ms.write(raw.length);
                ms.write(raw);
            }
            udtaChildren.add(wrapBox(ms.toByteArray(), "chpl"));
        }

        // addMetadataItem drops empty values. The title fills both name and album, and the author
        // fills both artist and album artist.
        ArrayList<byte[]> ilst = new ArrayList<>();
        String bookTitle = (String) meta.title;
        addMetadataItem(ilst, "\u00a9nam", bookTitle);
        addMetadataItem(ilst, "\u00a9alb", bookTitle);
        addMetadataItem(ilst, "\u00a9ART", (String) meta.author);
        addMetadataItem(ilst, "aART", (String) meta.author);
        addMetadataItem(ilst, "\u00a9nrt", (String) meta.narrator);
        addMetadataItem(ilst, "\u00a9gen", "Audiobook");
        addMetadataItem(ilst, "\u00a9day", (String) meta.year);
        if (((String) meta.note).length() > 0) {
            addMetadataItem(ilst, "\u00a9cmt", (String) meta.note);
            addMetadataItem(ilst, "desc", (String) meta.note);
        }
        byte[] cov = (byte[]) meta.cover;
        // The data type code depends on the first two bytes of the cover.
        if (cov != null && cov.length != 0) {
            // 14 marks PNG data, 13 JPEG
            int covType = (cov.length > 1 && cov[0] == (byte) 0x89 && cov[1] == (byte) 0x50) ? 14 : 13;
            ilst.add(wrapBox(wrapBox(concat(intBytes(covType), intBytes(0), cov), "data"), "covr"));
        }
        // The meta box is a full box (4 zero bytes first) holding an mdir hdlr and the ilst. It is
        // added only when at least one item exists, while udta is always written, even if it is
        // empty.
        if (!ilst.isEmpty()) {
            byte[] metaHandler = wrapBox(concat(
                    intBytes(0), intBytes(0), stringBytes("mdir"), stringBytes("appl"),
                    intBytes(0), intBytes(0), new byte[1]), "hdlr");
            udtaChildren.add(wrapBox(concat(intBytes(0), metaHandler,
                    wrapBox(concat(ilst.toArray(new byte[0][])), "ilst")), "meta"));
        }
        moovChildren.add(wrapBox(concat(udtaChildren.toArray(new byte[0][])), "udta"));

        return wrapBox(concat(moovChildren.toArray(new byte[0][])), "moov");
    }

    /**
     * Lists the sibling boxes in [start, end). A size of 1 means a 64-bit size follows and the
     * body starts at +16, and a size of 0 extends the box to end. Scanning stops at a size below 8
     * or when fewer than 8 bytes remain. The type is decoded as ISO-8859-1, so a byte like 0xA9
     * maps to a single char, and the file pointer is left moved.
     */
    public static ArrayList<BoxHeader> readBoxes(RandomAccessFile f, long start, long end) throws IOException {
        ArrayList<BoxHeader> kids = new ArrayList<>();
        long off = start;
        while (off + 8 <= end) {
            f.seek(off);
            long size = f.readInt() & 0xFFFFFFFFL;
            byte[] typeBytes = new byte[4];
            f.readFully(typeBytes);
            String type = new String(typeBytes, Charsets.ISO_8859_1);
            long body;
            if (size == 1) { size = f.readLong(); body = off + 16; }
            else if (size == 0) { size = end - off; body = off + 8; }
            else { body = off + 8; }
            if (size < 8) break;
            kids.add(new BoxHeader(type, off, size, body));
            off += size;
        }
        return kids;
    }

    /**
     * Returns the box header and body together, after rejecting boxes over int size or running
     * past the end of the file.
     */
    private static byte[] readWholeBox(RandomAccessFile f, BoxHeader box) throws IOException {
        if (box.size > Integer.MAX_VALUE || box.start + box.size > f.length())
            throw new IOException("malformed " + box.type + " box");
        f.seek(box.start);
        byte[] data = new byte[(int) box.size];
        f.readFully(data);
        return data;
    }

    /**
     * Verifies that count entries of entrySize bytes fit between entriesStart and the end of the
     * box or file, whichever is earlier. Dividing avoids overflow; for example, a box at 1000 of
     * size 48 with entries at 1016 allows (1048 - 1016) / 4 = 8 four-byte entries. The file
     * pointer is not moved.
     */
    private static void checkEntries(RandomAccessFile f, BoxHeader box, long entriesStart, long count,
            long entrySize) throws IOException {
        long end = Math.min(box.start + box.size, f.length());
        if (count < 0 || count > (end - entriesStart) / entrySize)
            throw new IOException("malformed " + box.type + " box");
    }

    public static byte[] buildDinf() {
        // A dref with one url entry whose flag 1 marks the media as stored in this same file.
        return wrapBox(wrapBox(concat(intBytes(0), intBytes(1), wrapBox(intBytes(1), "url ")), "dref"), "dinf");
    }

    /**
     * Descends one level per path element, taking the first child of the wanted type. It returns
     * null as soon as any level is missing, for example findBox(trak, "mdia", "minf", "stbl").
     */
    public static BoxHeader findBox(RandomAccessFile f, BoxHeader parent, String... path) throws IOException {
        BoxHeader cur = parent;
        for (String want : path) {
            BoxHeader hit = null;
            for (BoxHeader b : readBoxes(f, cur.body, cur.start + cur.size))
                if (b.type.equals(want)) { hit = b; break; }
            cur = hit;
            if (cur == null) return null;
        }
        return cur;
    }

    public static byte[] buildHandler(String subtype, String name) {
        // The hdlr body is version/flags, a zero pre-defined field, the 4-byte handler type, 12
        // reserved bytes and a zero-terminated UTF-8 name.
        return wrapBox(concat(
                intBytes(0), intBytes(0), stringBytes(subtype),
                new byte[12], name.getBytes(Charsets.UTF_8), new byte[1]), "hdlr");
    }

    public static byte[] buildMediaHeader(long timescale, long duration) {
        // Durations beyond 32 bits need the version 1 layout with 64-bit times and duration; the
        // timescale stays 32 bits in both layouts.
        if (duration > 0xFFFFFFFFL) return wrapBox(concat(
                intBytes(0x01000000), longBytes(0), longBytes(0), intBytes(timescale),
                longBytes(duration), shortBytes(0x55C4), shortBytes(0)), "mdhd");
        return wrapBox(concat(
                intBytes(0), intBytes(0), intBytes(0), intBytes(timescale),
                intBytes(Math.min(duration, 0xFFFFFFFFL)), shortBytes(0x55C4), shortBytes(0)), "mdhd");
    }

    public static byte[] buildChunkOffsets(ArrayList<Long> offs, boolean wide) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(intBytes(0));
        b.write(intBytes(offs.size()));
        // Wide tables write 8 bytes per offset into co64; otherwise intBytes keeps the low 32 bits
        // for stco.
        for (long o : offs) b.write(wide ? longBytes(o) : intBytes(o));
        return wrapBox(b.toByteArray(), wide ? "co64" : "stco");
    }

    public static byte[] buildSampleSizes(List<?> sizes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(intBytes(0));
        // A uniform size of 0 tells readers that a per-sample size table follows the count.
        b.write(intBytes(0));
        b.write(intBytes(sizes.size()));
        for (Object v : sizes) b.write(intBytes(((Number) v).longValue()));
        return wrapBox(b.toByteArray(), "stsz");
    }

    public static byte[] buildSampleToChunk() {
        // A single entry (first chunk 1, one sample per chunk, description 1) covers every chunk
        // of the track.
        return wrapBox(concat(intBytes(0), intBytes(1), intBytes(1), intBytes(1), intBytes(1)), "stsc");
    }

    public static byte[] buildTrackHeader(int trackId, long duration, int flags, boolean isAudio) {
        // The top byte of intBytes(flags) doubles as version 0, because flags fit in 24 bits. The
        // duration is written as 32 bits in the movie timescale, and width and height stay 0.
        return wrapBox(concat(
                intBytes(flags), intBytes(0), intBytes(0), intBytes(trackId), intBytes(0),
                intBytes(duration), new byte[8], shortBytes(0), shortBytes(0),
                shortBytes(isAudio ? 0x100 : 0), shortBytes(0), IDENTITY_MATRIX, intBytes(0), intBytes(0)), "tkhd");
    }

    public static byte[] shortBytes(int v) { return new byte[]{(byte) (v >> 8), (byte) v}; }
    /**
     * Big-endian, keeping only the low 32 bits; for example, 0x1_0000_0005 becomes 00 00 00 05.
     */
    public static byte[] intBytes(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
    /**
     * Writes the high 32 bits, then the low 32 bits.
     */
    public static byte[] longBytes(long v) { return ArraysKt.plus(intBytes(v >>> 32), intBytes(v & 0xFFFFFFFFL)); }

    /**
     * Each item is a box named by key around a data box with type 1 (UTF-8 text) and locale 0.
     * Empty text adds nothing.
     */
    public static final void addMetadataItem(ArrayList<byte[]> dst, String key, String text) {
        if (text.length() > 0)
            dst.add(wrapBox(wrapBox(concat(intBytes(1), intBytes(0), text.getBytes(Charsets.UTF_8)), "data"), key));
    }

    public static byte[] stringBytes(String s) { return s.getBytes(Charsets.ISO_8859_1); }

    /**
     * The size field is only 32 bits, which is why the mdat header in writeAudiobook is written by
     * hand.
     */
    public static byte[] wrapBox(byte[] data, String type) {
        return concat(intBytes(data.length + 8L), stringBytes(type), data);
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(byte[]) declares IOException, so it is rethrown unchecked to
        // keep concat usable in expressions.
        try {
            for (byte[] p : parts) b.write(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }
}
