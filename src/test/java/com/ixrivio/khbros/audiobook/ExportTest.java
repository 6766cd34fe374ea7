package com.ixrivio.khbros.audiobook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** [export]: audio and EPUB export and the listening preview, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class ExportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 24 kHz mono 16-bit WAV of a tone, seconds long. */
    private File tone(String name, double seconds, double hz) throws Exception {
        int n = (int) (seconds * 24000);
        ByteBuffer wav = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(24000).putInt(48000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) wav.putShort((short) (12000 * Math.sin(2 * Math.PI * hz * i / 24000)));
        File file = tmp.newFile(name);
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /** Two chapters: "One" of two items, "Two" of one, with text lines for the EPUB overlays. */
    private JSONArray book() throws Exception {
        File a = tone("a.wav", 0.6, 220), b = tone("b.wav", 0.4, 330), c = tone("c.wav", 0.5, 440);
        return new JSONArray()
                .put(new JSONObject().put("title", "One").put("ids", new JSONArray().put("l1").put("l2"))
                        .put("lines", new JSONArray().put(new JSONObject().put("id", "l1").put("text", "First"))
                                .put(new JSONObject().put("id", "l2").put("text", "Second").put("paraEnd", true)))
                        .put("items", new JSONArray().put(new JSONObject().put("path", a.getPath())).put(new JSONObject().put("path", b.getPath()))))
                .put(new JSONObject().put("title", "Two").put("items", new JSONArray().put(new JSONObject().put("path", c.getPath()))));
    }

    private static JSONObject event(List<String> lines, String name, String state) throws Exception {
        for (String line : lines) {
            if (!line.startsWith("event ")) continue;
            JSONObject event = new JSONObject(line.substring(6));
            if (event.optString("event").equals(name) && event.optString("state").equals(state)) return event;
        }
        return null;
    }

    /**
     * Runs the app until an event of this name with one of these states has come (the job ran on
     * its own thread; at most 30 s), then until it falls quiet for quietMs; returns the new lines.
     */
    private static List<String> awaitEvent(AppHarness app, List<File> pick, long quietMs, String name, String... states) throws Exception {
        List<String> lines = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            lines.addAll(app.settle(50, pick));
            boolean found = false;
            for (String state : states) found |= event(lines, name, state) != null;
            if (found) break;
        }
        lines.addAll(app.settle(quietMs, pick));
        return lines;
    }

    private static AppHarness start() throws Exception {
        AppHarness app = new AppHarness();
        app.post("ready", null);
        app.settle(300, Collections.emptyList());
        return app;
    }

    /** The body of the box at path (each a 4-character type) inside data, or null. */
    private static byte[] box(byte[] data, String... path) {
        ByteBuffer at = ByteBuffer.wrap(data);
        for (int level = 0; level < path.length; level++) {
            byte[] found = null;
            while (at.remaining() >= 8 && found == null) {
                int size = at.getInt();
                String type = new String(new byte[] {at.get(), at.get(), at.get(), at.get()}, StandardCharsets.ISO_8859_1);
                byte[] body = new byte[size - 8];
                at.get(body);
                if (type.equals(path[level])) found = body;
            }
            if (found == null) return null;
            at = ByteBuffer.wrap(found);
            // meta is a full box: its children follow 4 bytes of version and flags
            if (path[level].equals("meta")) at.position(4);
            data = found;
        }
        return data;
    }

    @Test
    public void exportWritesM4bWithChaptersTagsAndNote() throws Exception {
        AppHarness app = start();
        File out = new File(tmp.getRoot(), "book.m4b");
        JSONObject meta = new JSONObject().put("title", "Test Book").put("author", "An Author").put("clonedVoice", true);
        app.post("export", new JSONObject().put("name", "book").put("meta", meta).put("chapters", book()));
        List<String> lines = awaitEvent(app, Collections.singletonList(out), 300, "export", "done", "error", "cancelled", "busy");
        JSONObject done = event(lines, "export", "done");
        assertNotNull(String.join("\n", lines), done);
        byte[] file = Files.readAllBytes(out.toPath());
        assertEquals("M4B ", new String(box(file, "ftyp"), 0, 4, StandardCharsets.ISO_8859_1));
        // Nero chapter list: version 1, then the count and (100 ns start, name) per chapter
        byte[] chpl = box(file, "moov", "udta", "chpl");
        assertEquals(2, chpl[8]);
        ByteBuffer chapters = ByteBuffer.wrap(chpl, 9, chpl.length - 9);
        assertEquals(0, chapters.getLong());
        assertEquals("One", new String(chpl, 18, chpl[17], StandardCharsets.UTF_8));
        chapters.position(18 + chpl[17]);
        long second = chapters.getLong();
        assertTrue("second chapter starts after the first one's audio: " + second, second > 10_000_000L);
        String title = new String(box(file, "moov", "udta", "meta", "ilst", "\u00a9nam", "data"), StandardCharsets.UTF_8);
        assertTrue(title, title.endsWith("Test Book"));
        String note = new String(box(file, "moov", "udta", "meta", "ilst", "\u00a9cmt", "data"), StandardCharsets.UTF_8);
        assertTrue(note, note.contains("cloned voice"));
        // the chapter text track holds the titles as samples
        assertTrue(new String(file, StandardCharsets.ISO_8859_1).contains("\u0000\u0003Two\u0000\u0000\u0000\u000cencd"));
    }

    @Test
    public void perChapterMp3GoesIntoTheChosenFolderWithId3Tags() throws Exception {
        AppHarness app = start();
        File folder = tmp.newFolder("picked");
        JSONObject meta = new JSONObject().put("title", "Test Book").put("author", "An Author");
        app.post("export", new JSONObject().put("name", "book").put("format", "mp3").put("perChapter", true).put("meta", meta).put("chapters", book()));
        List<String> lines = awaitEvent(app, Collections.singletonList(folder), 300, "export", "done", "error", "cancelled", "busy");
        assertNotNull(String.join("\n", lines), event(lines, "export", "done"));
        File second = new File(folder, "book/02 Two.mp3");
        assertTrue(second.getPath(), new File(folder, "book/01 One.mp3").length() > 0 && second.length() > 0);
        byte[] mp3 = Files.readAllBytes(second.toPath());
        assertArrayEquals("ID3".getBytes(StandardCharsets.US_ASCII), java.util.Arrays.copyOf(mp3, 3));
        int tagSize = (mp3[6] << 21) | (mp3[7] << 14) | (mp3[8] << 7) | mp3[9];
        // the MPEG audio frames start right after the tag
        assertEquals(0xFF, mp3[10 + tagSize] & 0xFF);
        assertEquals(0xE0, mp3[11 + tagSize] & 0xE0);
        // frames in order, each with a 4-byte size that matches what follows
        List<String> frames = new ArrayList<>();
        for (int at = 10; at < 10 + tagSize; ) {
            int size = ByteBuffer.wrap(mp3, at + 4, 4).getInt();
            // text frames: encoding 1 (UTF-16 with its byte order mark), then the text
            assertEquals(1, mp3[at + 10]);
            frames.add(new String(mp3, at, 4, StandardCharsets.ISO_8859_1) + "=" + new String(mp3, at + 11, size - 1, StandardCharsets.UTF_16));
            at += 10 + size;
        }
        assertEquals(java.util.Arrays.asList("TALB=Test Book", "TPE1=An Author", "TCON=Audiobook", "TRCK=2"), frames);
    }

    @Test
    public void epubHasPackageOverlaysAndAudioRightToLeft() throws Exception {
        AppHarness app = start();
        File out = new File(tmp.getRoot(), "book.epub");
        app.post("export", new JSONObject().put("name", "book").put("format", "epub").put("lang", "ar").put("chapters", book()));
        List<String> lines = awaitEvent(app, Collections.singletonList(out), 300, "export", "done", "error", "cancelled", "busy");
        assertNotNull(String.join("\n", lines), event(lines, "export", "done"));
        try (ZipFile zip = new ZipFile(out)) {
            assertEquals("mimetype", zip.entries().nextElement().getName());
            String opf = new String(zip.getInputStream(zip.getEntry("OEBPS/package.opf")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(opf, opf.contains("page-progression-direction=\"rtl\"") && opf.contains("media-overlay=\"smil001\""));
            String smil = new String(zip.getInputStream(zip.getEntry("OEBPS/smil/ch001.smil")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(smil, smil.contains("#ln-l2\"/><audio src=\"../audio/ch001.m4a\""));
            byte[] audio = zip.getInputStream(zip.getEntry("OEBPS/audio/ch002.m4a")).readAllBytes();
            assertEquals("M4A ", new String(box(audio, "ftyp"), 0, 4, StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void epubDeclaresEveryFileAndRefinesOnlyItsItems() throws Exception {
        AppHarness app = start();
        File out = new File(tmp.getRoot(), "book.epub");
        // chapter "Two" has audio but no ids, so it has no overlay
        app.post("export", new JSONObject().put("name", "book").put("format", "epub").put("chapters", book()));
        List<String> lines = awaitEvent(app, Collections.singletonList(out), 300, "export", "done", "error", "cancelled", "busy");
        assertNotNull(String.join("\n", lines), event(lines, "export", "done"));
        try (ZipFile zip = new ZipFile(out)) {
            String opf = new String(zip.getInputStream(zip.getEntry("OEBPS/package.opf")).readAllBytes(), StandardCharsets.UTF_8);
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (name.startsWith("OEBPS/") && !name.equals("OEBPS/package.opf")) assertTrue(name + "\n" + opf, opf.contains("href=\"" + name.substring(6) + "\""));
            }
            Matcher refines = Pattern.compile("refines=\"#([^\"]*)\"").matcher(opf);
            while (refines.find()) assertTrue(refines.group() + "\n" + opf, opf.contains("<item id=\"" + refines.group(1) + "\""));
        }
    }

    @Test
    public void exportWithNothingToExportAnswersItsError() throws Exception {
        AppHarness app = start();
        File out = new File(tmp.getRoot(), "none.wav");
        JSONArray chapters = new JSONArray().put(new JSONObject().put("title", "Empty").put("items", new JSONArray()));
        app.post("export", new JSONObject().put("name", "none").put("format", "wav").put("chapters", chapters));
        List<String> lines = awaitEvent(app, Collections.singletonList(out), 300, "export", "done", "error", "cancelled", "busy");
        JSONObject error = event(lines, "export", "error");
        assertNotNull(String.join("\n", lines), error);
        assertEquals("nothing to export", error.getString("error"));
    }

    @Test
    public void previewMixesMusicUnderTheVoiceAndMarksItems() throws Exception {
        AppHarness app = start();
        File music = tone("music.wav", 3, 110);
        JSONObject done = previewWithMusic(app, music);
        // the second item starts after the first (0.6 s) and its 400 ms gap
        assertEquals(1.0, done.getJSONArray("marks").getDouble(1), 0.01);
        int peak = musicInTheGap(done);
        assertTrue("music in the gap: " + peak, peak > 300);
    }

    /** The preview of the first chapter of book() with music under it, once it is done. */
    private JSONObject previewWithMusic(AppHarness app, File music) throws Exception {
        JSONArray chapter = new JSONArray().put(book().getJSONObject(0));
        app.post("previewChapter", new JSONObject().put("token", "t").put("chapters", chapter).put("headMs", 0).put("tailMs", 0)
                .put("music", new JSONObject().put("path", music.getPath()).put("fadeIn", 0).put("volumeDB", -6).put("duckDB", 0)));
        List<String> lines = awaitEvent(app, Collections.emptyList(), 300, "preview", "done", "error", "cancelled", "busy");
        JSONObject done = event(lines, "preview", "done");
        assertNotNull(String.join("\n", lines), done);
        return done;
    }

    /** The loudest sample of a preview in the gap between its items (0.7 s to 0.9 s at 44.1 kHz), where only the music sounds. */
    private static int musicInTheGap(JSONObject done) throws Exception {
        byte[] wav = Files.readAllBytes(new File(done.getString("path")).toPath());
        ByteBuffer pcm = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        for (int i = (int) (0.7 * 44100); i < (int) (0.9 * 44100); i++) peak = Math.max(peak, Math.abs(pcm.getShort(i * 2)));
        return peak;
    }

    @Test
    public void previewMixesEightBitMusic() throws Exception {
        AppHarness app = start();
        // the 16-bit tone as an 8-bit WAV, whose samples are unsigned around 128
        ByteBuffer tone = ByteBuffer.wrap(Files.readAllBytes(tone("tone.wav", 3, 110).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int n = (tone.capacity() - 44) / 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put(tone.array(), 0, 44);
        wav.putInt(4, 36 + n).putInt(28, 24000).putShort(32, (short) 1).putShort(34, (short) 8).putInt(40, n);
        for (int i = 0; i < n; i++) wav.put((byte) (128 + tone.getShort(44 + 2 * i) / 256));
        File music = tmp.newFile("music8.wav");
        Files.write(music.toPath(), wav.array());
        int peak = musicInTheGap(previewWithMusic(app, music));
        assertTrue("music in the gap: " + peak, peak > 300);
    }

    @Test
    public void previewGoesOnWithoutMusicWhoseChunkSizeIsCorrupt() throws Exception {
        AppHarness app = start();
        // a LIST chunk before fmt whose size field reads -8
        byte[] tone = Files.readAllBytes(tone("tone.wav", 1, 110).toPath());
        ByteBuffer wav = ByteBuffer.allocate(tone.length + 12).order(ByteOrder.LITTLE_ENDIAN).put(tone, 0, 12);
        wav.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(-8).put("INFO".getBytes(StandardCharsets.US_ASCII)).put(tone, 12, tone.length - 12);
        File music = tmp.newFile("music.wav");
        Files.write(music.toPath(), wav.array());
        previewWithMusic(app, music);
    }

    @Test
    public void studioCancelDropsAnExportQueuedBehindAPreview() throws Exception {
        AppHarness app = start();
        JSONArray chapters = new JSONArray();
        JSONObject one = book().getJSONObject(0);
        for (int i = 0; i < 30; i++) chapters.put(one);
        app.post("previewChapter", new JSONObject().put("token", "p").put("chapters", chapters));
        app.post("export", new JSONObject().put("name", "queued").put("format", "wav").put("chapters", chapters));
        List<String> lines = new ArrayList<>(app.settle(1, Collections.singletonList(new File(tmp.getRoot(), "queued.wav"))));
        app.post("studioCancel", null);
        // Both jobs answer on their own threads: wait for both cancels (or a done), then a quiet second for anything late.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            lines.addAll(app.settle(50, Collections.emptyList()));
            if (event(lines, "export", "done") != null || event(lines, "preview", "done") != null
                    || event(lines, "export", "cancelled") != null && event(lines, "preview", "cancelled") != null) break;
        }
        lines.addAll(app.settle(1000, Collections.emptyList()));
        assertNotNull(String.join("\n", lines), event(lines, "export", "cancelled"));
        assertNotNull(String.join("\n", lines), event(lines, "preview", "cancelled"));
        assertEquals(null, event(lines, "export", "done"));
    }
}
