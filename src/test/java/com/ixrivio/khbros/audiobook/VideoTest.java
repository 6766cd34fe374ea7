package com.ixrivio.khbros.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import app.audio.WallpaperRenderer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Video export, its designs, thumbnails and stills (videoExport, videoCancel, videoThumbs, videoStill) through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.RecordingWebView.class, stubs.VideoEncoderHost.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    private static final List<File> NONE = new ArrayList<>();

    private static JSONObject await(AppHarness app, int id) throws Exception {
        assertNotNull("no reply to " + id, app.awaitReply(id, 60000, NONE));
        return new JSONObject(app.reply(id));
    }

    /** A plain green cover image. */
    private static File cover() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0, 200, 0));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Decodes a JPEG from its bytes (BitmapFactory.decodeFile needs java.io opened to it on Java 17). */
    private static Bitmap decode(String path) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static double brightness(Bitmap bitmap, int left, int top, int right, int bottom) {
        double sum = 0;
        for (int y = top; y < bottom; y += 2) {
            for (int x = left; x < right; x += 2) {
                int c = bitmap.getPixel(x, y);
                sum += Color.red(c) + Color.green(c) + Color.blue(c);
            }
        }
        return sum / ((right - left) / 2 * ((bottom - top) / 2) * 3);
    }

    @Test
    public void videoThumbsDrawsEveryDesign() throws Exception {
        AppHarness app = new AppHarness();
        JSONObject reply = await(app, app.post("videoThumbs", new JSONObject().put("theme", "ocean").put("cover", cover().getPath())));
        JSONObject thumbs = reply.getJSONObject("thumbs");
        assertEquals(WallpaperRenderer.wallpaperIds.size(), reply.getJSONArray("designs").length());
        assertEquals(WallpaperRenderer.paletteIds.size(), reply.getJSONArray("themes").length());
        for (Object design : WallpaperRenderer.wallpaperIds) {
            Bitmap thumb = decode(thumbs.getString((String) design));
            assertEquals(256, thumb.getWidth());
            assertEquals(144, thumb.getHeight());
            // Every design paints the frame; none leaves it black.
            assertTrue((String) design, brightness(thumb, 0, 0, 256, 144) > 20);
        }
        // Paper is light, and the night sky of "starry" darker than it.
        assertTrue(brightness(decode(thumbs.getString("paper")), 0, 0, 256, 144) > 200);
        // The "cover" design shows the green cover as a square art, 42% of the height high, its
        // bottom 40% of the height above the frame's bottom (y 26-86): the centre is in it.
        int art = decode(thumbs.getString("cover")).getPixel(128, 72);
        assertTrue(Integer.toHexString(art), Color.green(art) > 160 && Color.red(art) < 60 && Color.blue(art) < 60);
    }

    @Test
    public void videoStillShowsTheSampleCaptionAndTitle() throws Exception {
        AppHarness app = new AppHarness();
        JSONObject style = new JSONObject().put("size", "9:16").put("design", "paper").put("title", "My Book").put("time", 6.5);
        JSONObject plain = await(app, app.post("videoStill", new JSONObject(style.toString())));
        assertTrue(plain.getBoolean("ok"));
        Bitmap without = decode(plain.getString("path"));
        assertEquals(720, without.getWidth());
        assertEquals(1280, without.getHeight());
        JSONObject captioned = await(app, app.post("videoStill", style.put("sample", "one two three four five")));
        assertTrue(captioned.getBoolean("ok"));
        // Only the newest still is kept.
        assertTrue(!new File(plain.getString("path")).exists() || plain.getString("path").equals(captioned.getString("path")));
        Bitmap with = decode(captioned.getString("path"));
        // 9:16 centres the caption, 0.34 h above the bottom: dark words on paper.
        double words = brightness(with, 150, 630, 570, 676);
        assertTrue("caption " + words, words < brightness(without, 150, 630, 570, 676) - 10);
        // After 4.8 s the title sits as a header at the top.
        assertTrue(brightness(without, 200, 60, 520, 96) < brightness(without, 200, 300, 520, 420) - 3);
    }

    /** A 1280×720 still of a design at a time, with no title and no captions. */
    private static Bitmap still(AppHarness app, String design, double time) throws Exception {
        JSONObject reply = await(app, app.post("videoStill", new JSONObject().put("design", design).put("time", time)));
        assertTrue(reply.getBoolean("ok"));
        return decode(reply.getString("path"));
    }

    /** The mean channel difference between b and a moved left by shift px, over rows top to bottom. */
    private static double difference(Bitmap a, Bitmap b, int shift, int top, int bottom) {
        double sum = 0;
        int count = 0;
        for (int y = top; y < bottom; y += 2) {
            for (int x = 0; x + shift < a.getWidth(); x += 2) {
                int p = a.getPixel(x + shift, y);
                int q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
                count += 3;
            }
        }
        return sum / count;
    }

    /** The mean difference in brightness of the 40×40 blocks of two frames. */
    private static double blockDifference(Bitmap a, Bitmap b) {
        double sum = 0;
        int count = 0;
        for (int y = 0; y < a.getHeight(); y += 40) {
            for (int x = 0; x < a.getWidth(); x += 40) {
                sum += Math.abs(brightness(a, x, y, x + 40, y + 40) - brightness(b, x, y, x + 40, y + 40));
                count++;
            }
        }
        return sum / count;
    }

    @Test
    public void geometricDriftLoopsWithoutAJump() throws Exception {
        AppHarness app = new AppHarness();
        // The grid drifts one cell, a sixth of the long side, in 22.5 s: two frames 0.1 s apart
        // across that moment differ no more than two before it.
        double before = blockDifference(still(app, "geometric", 22.3), still(app, "geometric", 22.4));
        double across = blockDifference(still(app, "geometric", 22.45), still(app, "geometric", 22.55));
        assertTrue(before + " " + across, across < 2 * before + 0.1);
    }

    @Test
    public void skylineWindowsHoldWhileTheBuildingsScroll() throws Exception {
        AppHarness app = new AppHarness();
        // At 1280×720 the front buildings move 8 × 1280 / 1080 px a second, 4 px in 0.421875 s;
        // their lit windows move with them (rows 620-700 are front buildings only).
        double moved = difference(still(app, "skyline", 5.0), still(app, "skyline", 5.421875), 4, 620, 700);
        assertTrue("" + moved, moved < 5);
    }

    /** A mono 44.1 kHz 16-bit WAV of a 440 Hz tone. */
    private static File tone(double seconds) throws Exception {
        int count = (int) (seconds * 44100);
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * count).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + 2 * count).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(2 * count);
        for (int i = 0; i < count; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0)));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav");
        Files.write(file.toPath(), wav.array());
        return file;
    }

    private static JSONObject exportArgs(double seconds) throws Exception {
        JSONObject item = new JSONObject().put("path", tone(seconds).getPath());
        JSONObject chapter = new JSONObject().put("title", "One").put("items", new JSONArray().put(item));
        JSONObject line = new JSONObject().put("item", 0).put("b", 0).put("e", 0.9).put("text", "Hello video")
                .put("words", new JSONArray().put(new JSONArray().put("Hello").put(0).put(0.4)).put(new JSONArray().put("video").put(0.5).put(0.9)));
        return new JSONObject().put("name", "clip").put("chapters", new JSONArray().put(chapter)).put("headMs", 0).put("tailMs", 0)
                .put("size", "1:1").put("quality", "720").put("design", "sunset").put("title", "My Book")
                .put("captionLines", new JSONArray().put(line));
    }

    /** The events of one kind and state seen so far. */
    private static JSONObject event(AppHarness app, String state) throws Exception {
        for (String out : app.output) {
            if (out.startsWith("event ")) {
                JSONObject event = new JSONObject(out.substring(6));
                if ("video".equals(event.optString("event")) && state.equals(event.optString("state"))) return event;
            }
        }
        return null;
    }

    private static void awaitEnd(AppHarness app, List<File> pick) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (event(app, "done") == null && event(app, "error") == null && event(app, "cancelled") == null && System.currentTimeMillis() < end) {
            app.settle(50, pick);
        }
    }

    /** The boxes directly inside [from, to) of an MP4, as type -> [offset, size]. */
    private static java.util.Map<String, List<long[]>> boxes(ByteBuffer mp4, int from, int to) {
        java.util.Map<String, List<long[]>> found = new java.util.HashMap<>();
        for (int at = from; at + 8 <= to; ) {
            int size = mp4.getInt(at);
            String type = new String(new byte[] {mp4.get(at + 4), mp4.get(at + 5), mp4.get(at + 6), mp4.get(at + 7)});
            found.computeIfAbsent(type, k -> new ArrayList<>()).add(new long[] {at, size});
            if (size < 8) break;
            at += size;
        }
        return found;
    }

    @Test
    public void videoExportWritesAnMp4WithAVideoAndAnAudioTrack() throws Exception {
        AppHarness app = new AppHarness();
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked-clip.mp4");
        List<File> pick = java.util.Collections.singletonList(target);
        // The page says it is ready before the app sends it events.
        app.post("ready", null);
        // The item is 1.4 s with its gap after it; the clip keeps its first second.
        app.post("videoExport", exportArgs(1.0).put("clipFrom", 0).put("clipTo", 1.0));
        awaitEnd(app, pick);
        JSONObject done = event(app, "done");
        assertNotNull(app.output.toString(), done);
        assertNotNull(event(app, "progress"));
        ByteBuffer mp4 = ByteBuffer.wrap(Files.readAllBytes(new File(done.getString("path")).toPath()));
        java.util.Map<String, List<long[]>> top = boxes(mp4, 0, mp4.limit());
        assertTrue(top.keySet().toString(), top.containsKey("ftyp") && top.containsKey("moov") && top.containsKey("mdat"));
        long[] moov = top.get("moov").get(0);
        List<long[]> tracks = boxes(mp4, (int) moov[0] + 8, (int) (moov[0] + moov[1])).get("trak");
        assertEquals(2, tracks.size());
        List<String> handlers = new ArrayList<>();
        for (long[] trak : tracks) {
            long[] mdia = boxes(mp4, (int) trak[0] + 8, (int) (trak[0] + trak[1])).get("mdia").get(0);
            java.util.Map<String, List<long[]>> inMdia = boxes(mp4, (int) mdia[0] + 8, (int) (mdia[0] + mdia[1]));
            int hdlr = (int) inMdia.get("hdlr").get(0)[0];
            handlers.add(new String(new byte[] {mp4.get(hdlr + 16), mp4.get(hdlr + 17), mp4.get(hdlr + 18), mp4.get(hdlr + 19)}));
            // mdhd version 0: time scale at +20, duration at +24; the track lasts the clip's second.
            int mdhd = (int) inMdia.get("mdhd").get(0)[0];
            double seconds = (mp4.getInt(mdhd + 24) & 0xffffffffL) / (double) mp4.getInt(mdhd + 20);
            assertEquals(handlers.toString(), 1.0, seconds, 0.1);
        }
        java.util.Collections.sort(handlers);
        assertEquals(java.util.Arrays.asList("soun", "vide"), handlers);
    }

    @Test
    public void captionLinesShowInTheOrderOfTheirTimes() throws Exception {
        AppHarness app = new AppHarness();
        List<File> pick = java.util.Collections.singletonList(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked-lines.mp4"));
        app.post("ready", null);
        // "Zed" is spoken first, "Alpha" from 1.2 s to 2.0 s (on screen until 2.35 s).
        JSONArray lines = new JSONArray().put(new JSONObject().put("item", 0).put("b", 0).put("e", 0.9).put("text", "Zed"))
                .put(new JSONObject().put("item", 0).put("b", 1.2).put("e", 2.0).put("text", "Alpha"));
        app.post("videoExport", exportArgs(3.0).put("design", "minimal").put("captionLines", lines));
        awaitEnd(app, pick);
        JSONObject done = event(app, "done");
        assertNotNull(app.output.toString(), done);
        ByteBuffer mp4 = ByteBuffer.wrap(Files.readAllBytes(new File(done.getString("path")).toPath()));
        long[] moov = boxes(mp4, 0, mp4.limit()).get("moov").get(0);
        int stco = -1;
        for (long[] trak : boxes(mp4, (int) moov[0] + 8, (int) (moov[0] + moov[1])).get("trak")) {
            long[] mdia = boxes(mp4, (int) trak[0] + 8, (int) (trak[0] + trak[1])).get("mdia").get(0);
            java.util.Map<String, List<long[]>> inMdia = boxes(mp4, (int) mdia[0] + 8, (int) (mdia[0] + mdia[1]));
            if (mp4.getInt((int) inMdia.get("hdlr").get(0)[0] + 16) != 0x76696465) continue;
            long[] minf = inMdia.get("minf").get(0);
            long[] stbl = boxes(mp4, (int) minf[0] + 8, (int) (minf[0] + minf[1])).get("stbl").get(0);
            stco = (int) boxes(mp4, (int) stbl[0] + 8, (int) (stbl[0] + stbl[1])).get("stco").get(0)[0];
        }
        // Frames are raw 720×720 I420: the caption box (y 560-640) at 1.6 s against 2.5 s, when no line shows.
        int at16 = mp4.getInt(stco + 16 + 48 * 4), at25 = mp4.getInt(stco + 16 + 75 * 4);
        double sum = 0;
        for (int y = 560; y < 640; y++) {
            for (int x = 300; x < 420; x++) sum += Math.abs((mp4.get(at16 + y * 720 + x) & 0xff) - (mp4.get(at25 + y * 720 + x) & 0xff));
        }
        assertTrue("caption at 1.6 s: " + sum / (80 * 120), sum / (80 * 120) > 10);
    }

    @Test
    public void videoCancelStopsTheExport() throws Exception {
        AppHarness app = new AppHarness();
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked-long.mp4");
        List<File> pick = java.util.Collections.singletonList(target);
        // The page says it is ready before the app sends it events.
        app.post("ready", null);
        app.post("videoExport", exportArgs(20.0));
        long end = System.currentTimeMillis() + 60000;
        while (event(app, "progress") == null && System.currentTimeMillis() < end) app.settle(20, pick);
        int cancel = app.post("videoCancel", null);
        awaitEnd(app, pick);
        assertTrue(new JSONObject(app.reply(cancel)).getBoolean("ok"));
        assertNotNull(app.output.toString(), event(app, "cancelled"));
        assertEquals(null, event(app, "done"));
    }
}
