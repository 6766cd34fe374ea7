/*
 * Tests text jobs that run in a separate helper process. Each test installs chosen text models,
 * then posts textJob, textCancel or engineRemove through the harness bridge. A job's bridge reply
 * only says whether it was accepted. Its results come later as "text" events: progress or partial
 * lines, then one final line holding "ok". texts, done and order re-parse those events on each
 * call, while await and awaitRunning drive the harness. HelperProcess keeps the helper, its
 * current job and its queue in static fields, so finish must stop them after every test.
 */
package com.ixrivio.khbros.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import app.audio.DownloadState;
import app.audio.HelperProcess;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Text jobs (listen, translate, chat, tashkeel) in the text helper, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class TextJobTest {
    private static final List<File> NONE = new ArrayList<>();
    /**
     * A job that runs for seconds (the stand-in takes 50 ms a word), so the helper is still at it
     * when the test stops or cancels it, however slowly the test's thread gets to that.
     */
    private static final String LONG = String.join(" ", java.util.Collections.nCopies(10, "one two three four five six seven eight nine ten"));
    /**
     * Set by start and read by finish; a test that destroys the activity itself sets this to null.
     */
    private AppHarness app;

    /** Starts the app with the given text models in place, as a finished download leaves them. */
    private AppHarness start(String... ids) throws Exception {
        app = new AppHarness();
        // The four text groups are cleared first, so only the ids passed in are installed,
        // whatever the engine directory held before.
        for (String id : new String[]{"listen", "translate", "write", "tashkeel"}) {
            app.activity.engines.remove(id);
        }
        AppHarness.installModels(app.activity.engines.getDirectory(), ids);
        app.post("ready", null);
        app.settle(100, NONE);
        return app;
    }

    /** The helper and its queue are process-wide: each test leaves them stopped, as the last activity going does. */
    @After
    public void finish() {
        // HelperProcess.stop runs even when no app was started.
        if (app != null) app.controller.pause().stop().destroy();
        HelperProcess.stop();
    }

    private static JSONObject job(String cmd, String id, String text) throws Exception {
        // Builds {"job": {...}}; job keys such as "to" go on the inner object, while "front" is
        // put on the outer one.
        return new JSONObject().put("job", new JSONObject().put("cmd", cmd).put("id", id).put("text", text));
    }

    /** The page's text events, in the order they came. */
    private List<JSONObject> texts() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String line : app.output) {
            if (!line.startsWith("event ")) continue;
            JSONObject e = new JSONObject(line.substring(6));
            if ("text".equals(e.optString("event"))) out.add(e);
        }
        return out;
    }

    /** The final line of a job, or null. */
    private JSONObject done(String id) throws Exception {
        // Only a job's final line has "ok"; its progress and partial lines lack it.
        for (JSONObject e : texts()) if (id.equals(e.optString("id")) && e.has("ok")) return e;
        return null;
    }

    /** Runs the app until every id has its final line. */
    private void await(String... ids) throws Exception {
        // Settles in short steps for at most 20 s of wall time and then just returns, so a missing
        // final line fails the asserts that follow.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            app.settle(30, NONE);
            boolean all = true;
            for (String id : ids) all &= done(id) != null;
            if (all) return;
        }
    }

    /**
     * Runs the app until the job has sent a line, handling the helper's lines one at a time: the
     * job's later lines (its final one too, however far the helper got) stay unhandled, so the job
     * is still the running one when this returns.
     */
    private void awaitRunning(String id) throws Exception {
        // A line already seen counts, so there is nothing to wait for.
        for (JSONObject e : texts()) if (id.equals(e.optString("id"))) return;
        app.runUntil(line -> {
            if (!line.startsWith("event ")) return false;
            try {
                JSONObject e = new JSONObject(line.substring(6));
                return "text".equals(e.optString("event")) && id.equals(e.optString("id"));
            } catch (org.json.JSONException e) {
                return false;
            }
        }, 20000);
    }

    private List<String> order() throws Exception {
        List<String> ids = new ArrayList<>();
        // The ids of final lines in the order they arrived, which is the order the jobs finished.
        for (JSONObject e : texts()) if (e.has("ok")) ids.add(e.optString("id"));
        return ids;
    }

    /** A 24 kHz 16-bit mono WAV: 0.5 s tone, 0.4 s silence, 0.5 s tone. */
    private static void wav(File f) throws Exception {
        int rate = 24000;
        // 24000 × 1.4 gives 33600 frames, written after a 44-byte header.
        int frames = (int) (rate * 1.4);
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts the 36 header bytes after its own field plus the data; the byte
        // rate is rate * 2, and each frame is 2 bytes.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // Frames below 12000 (0.5 s) and from 21600 (0.9 s) on carry a 440 Hz sine of
            // amplitude 8000; the frames between are zero.
            boolean loud = i < rate / 2 || i >= rate * 9 / 10;
            b.putShort((short) (loud ? 8000 * Math.sin(2 * Math.PI * 440 * i / rate) : 0));
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b.array());
    }

    @Test
    public void listenReadsTheBookWavWhileTheWorkFlagIsUp() throws Exception {
        start("listen");
        wav(new File(app.activity.getFilesDir(), "books/b1/audio/c1.wav"));
        JSONObject args = new JSONObject().put("job", new JSONObject().put("cmd", "listen").put("id", "l-1").put("tag", "proof").put("book", "b1").put("file", "c1.wav"));
        int id = app.post("textJob", args);
        // The reply only accepts the job; its result comes later as text events.
        assertEquals("{\"ok\":true}", awaitReply(id));
        awaitRunning("l-1");
        // While the job runs, "checking" is in DownloadState.active, "work" is in
        // DownloadService.pending and the window keeps the screen on; after the final line the
        // first and third are checked as cleared.
        assertTrue(DownloadState.active.contains("checking"));
        assertTrue(DownloadService.pending.contains("work"));
        assertNotEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        await("l-1");

        List<JSONObject> events = texts();
        JSONObject last = events.get(events.size() - 1);
        assertEquals(last.toString(), done("l-1").toString());
        for (JSONObject e : events.subList(0, events.size() - 1)) {
            assertEquals("progress", e.getString("kind"));
            assertFalse(e.has("ok"));
        }
        assertTrue(events.size() > 2);
        assertEquals("done", last.getString("kind"));
        assertEquals("listen", last.getString("cmd"));
        assertEquals("proof", last.getString("tag"));
        assertTrue(last.getBoolean("ok"));
        // 1.4 s is the written file's length; the two spans are its two tones, the second starting
        // near 0.9 s.
        assertEquals(1.4, last.getDouble("seconds"), 0.01);
        JSONArray spans = last.getJSONArray("spans");
        assertEquals(2, spans.length());
        assertEquals(0.9, spans.getJSONArray(1).getDouble(0), 0.03);
        assertFalse(DownloadState.active.contains("checking"));
        assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private String awaitReply(int id) throws Exception {
        return app.awaitReply(id, 20000, NONE);
    }

    @Test
    public void translateChatAndTashkeelGetTheirModelsAndFrontGoesFirst() throws Exception {
        start("translate", "write", "tashkeel");
        JSONObject translate = job("translate", "t-1", "hello big world");
        translate.getJSONObject("job").put("to", "fr");
        app.post("textJob", translate);
        // t-1 is running before the other two are posted, so front moves k-1 ahead of c-1 but not
        // ahead of the running job.
        awaitRunning("t-1");
        app.post("textJob", job("chat", "c-1", "make it better"));
        app.post("textJob", job("tashkeel", "k-1", "كتب").put("front", true));
        await("t-1", "c-1", "k-1");

        assertEquals(List.of("t-1", "k-1", "c-1"), order());
        // With these models, translate prefixes each word with the language and chat reverses each
        // word; t-1 gets one partial line per word.
        assertEquals("fr:hello fr:big fr:world", done("t-1").getString("text"));
        assertEquals("ekam ti retteb", done("c-1").getString("text"));
        assertEquals("chat", done("c-1").getString("cmd"));
        assertEquals("كَتَبَ", done("k-1").getString("text"));
        List<JSONObject> partials = new ArrayList<>();
        for (JSONObject e : texts()) if ("t-1".equals(e.optString("id")) && !e.has("ok")) partials.add(e);
        assertEquals(3, partials.size());
        assertEquals("partial", partials.get(0).getString("kind"));
        assertEquals("translate", partials.get(0).getString("cmd"));
    }

    @Test
    public void aJobWithoutItsModelIsRefused() throws Exception {
        start("translate");
        int chat = app.post("textJob", job("chat", "c-1", "hi"));
        int tashkeel = app.post("textJob", job("tashkeel", "k-1", "كتب"));
        int unknown = app.post("textJob", job("spell", "s-1", "hi"));
        app.settle(100, NONE);
        // A chat needs the "write" group, and a cmd the app does not know names no group; refused
        // jobs never start the helper.
        assertEquals("{\"ok\":false,\"reason\":\"engine\",\"group\":\"write\"}", app.reply(chat));
        assertEquals("{\"ok\":false,\"reason\":\"engine\",\"group\":\"tashkeel\"}", app.reply(tashkeel));
        assertEquals("{\"ok\":false,\"reason\":\"engine\",\"group\":\"\"}", app.reply(unknown));
        assertNull(HelperProcess.process);
    }

    @Test
    public void cancelByPrefixDropsTheMatchingJobsAndTheRestRunOnAFreshHelper() throws Exception {
        start("translate");
        app.post("textJob", job("translate", "a-1", LONG));
        awaitRunning("a-1");
        Process first = HelperProcess.process;
        app.post("textJob", job("translate", "b-1", "kept"));
        app.post("textJob", job("translate", "a-2", "dropped"));
        // The prefix matches both the running a-1 and the queued a-2; b-1 stays queued and is the
        // only one to finish.
        app.post("textCancel", new JSONObject().put("prefix", "a-"));
        await("b-1");
        app.settle(200, NONE);

        assertEquals(List.of("b-1"), order());
        for (JSONObject e : texts()) assertNotEquals("a-2", e.optString("id"));
        assertNotNull(HelperProcess.process);
        // Cancelling the running job replaced the helper process, so b-1 ran on a new one.
        assertNotEquals(first, HelperProcess.process);
    }

    @Test
    public void aJobPostedRightAfterACancelStillRuns() throws Exception {
        start("translate");
        app.post("textJob", job("translate", "a-1", LONG));
        awaitRunning("a-1");
        // With no arguments, textCancel drops every job, a-1 included, yet b-1, posted straight
        // after, must still run.
        app.post("textCancel", null);
        app.post("textJob", job("translate", "b-1", "next"));
        await("b-1");
        assertTrue(done("b-1").getBoolean("ok"));
        assertEquals(List.of("b-1"), order());
    }

    @Test
    public void aCrashOrAStopAnswersHelperStopped() throws Exception {
        start("translate", "write");
        app.post("textJob", job("translate", "a-1", LONG));
        awaitRunning("a-1");
        // Killing the helper mid-job still gives a-1 a failed final line with "helper stopped".
        HelperProcess.process.destroy();
        await("a-1");
        JSONObject crashed = done("a-1");
        assertFalse(crashed.getBoolean("ok"));
        assertEquals("helper stopped", crashed.getString("error"));
        assertEquals("translate", crashed.getString("cmd"));
        assertEquals("done", crashed.getString("kind"));

        app.post("textJob", job("chat", "c-1", LONG));
        awaitRunning("c-1");
        app.post("textJob", job("chat", "c-2", "queued"));
        // Removing the group while c-1 runs and c-2 waits gives both a final line, leaves no
        // helper, and refuses later chat jobs.
        int remove = app.post("engineRemove", new JSONObject().put("group", "write"));
        await("c-1", "c-2");
        assertEquals(List.of("a-1", "c-1", "c-2"), order());
        assertEquals("helper stopped", done("c-2").getString("error"));
        assertEquals("{\"ok\":true}", app.reply(remove));
        assertNull(HelperProcess.process);
        assertEquals("{\"ok\":false,\"reason\":\"engine\",\"group\":\"write\"}", awaitReply(app.post("textJob", job("chat", "c-3", "gone"))));
    }

    @Test
    public void theLastActivityGoingStopsTheHelper() throws Exception {
        start("translate");
        app.post("textJob", job("translate", "a-1", LONG));
        awaitRunning("a-1");
        Process helper = HelperProcess.process;
        // Taking the last activity through destroy must stop the helper, clear its current job and
        // queue, and end the OS process within 20 s.
        app.controller.pause().stop().destroy();
        app.settle(100, NONE);
        // The activity is already destroyed, so finish skips its own teardown.
        app = null;
        assertNull(HelperProcess.process);
        assertNull(HelperProcess.current);
        assertTrue(HelperProcess.queue.isEmpty());
        assertTrue(helper.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
    }
}
