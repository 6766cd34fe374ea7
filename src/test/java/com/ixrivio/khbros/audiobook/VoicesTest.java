/*
 * Tests that drive speech on the studio and fast voice engines, and the making of voices from a
 * file or the microphone, through the app harness bridge. Each test installs models, builds an
 * AppHarness, posts ops, settles the app and checks both the replies and the "event" lines the app
 * writes to the harness output. voiceEvents turns those lines into per-engine "state id" and
 * "engine state" strings, which await polls for and the assertions compare as exact sequences. The
 * engines are process-wide, so resetEngines clears them before every test, and the app field is
 * shared with the dump rule so a failing test prints all it saw.
 */
package com.ixrivio.khbros.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.audio.DownloadEngine;
import app.audio.VoiceEngine;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Speech on both engines, the voice library and making a voice, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class VoicesTest {
    /**
     * An empty file list for settle and awaitReply, used wherever a wait is given no file.
     */
    private static final List<File> NONE = new ArrayList<>();
    /**
     * Set by each test once it builds its harness; the dump rule reads it, and while it is still
     * null a failure prints nothing.
     */
    private AppHarness app;

    /**
     * On a failure, prints every output line prefixed with the test's method name, so the bridge
     * traffic behind a wrong sequence shows in the log.
     */
    @org.junit.Rule
    public final org.junit.rules.TestWatcher dump = new org.junit.rules.TestWatcher() {
        @Override
        protected void failed(Throwable e, org.junit.runner.Description d) {
            if (app != null) for (String line : app.output) System.out.println(d.getMethodName() + ": " + line);
        }
    };

    /** Runs the app until the engine's voice events hold "state id" (or "engine state"), then a little more. */
    static void await(AppHarness app, String engine, String event, List<File> pick) throws Exception {
        // Each round settles 50 ms and then checks; the match is a prefix, so "done bake-" accepts
        // any bake id. If 20 s pass with no match the loop just ends, and the caller's assertions
        // report the failure.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            app.settle(50, pick);
            if (voiceEvents(app, engine).stream().anyMatch(e -> e.startsWith(event))) break;
        }
        // The extra 200 ms lets events and replies that follow the matched event arrive before the
        // caller asserts on them.
        app.settle(200, NONE);
    }

    static void awaitReply(AppHarness app, int id) throws Exception {
        // The result is not checked here; a reply that never comes shows up in the caller's
        // assertion on reply(id).
        app.awaitReply(id, 20000, NONE);
    }

    /**
     * The recorder reads the microphone on its own thread: asks for its level until it has taken
     * the given seconds (at most 20 s) and returns the last status.
     */
    static JSONObject awaitRecorded(AppHarness app, double seconds) throws Exception {
        // The loop stops only once the recorder both reports recording and has at least the wanted
        // seconds. For a 7 s tone fed through wav(), the file is 8 s long, so waiting for 7.9 s
        // covers nearly all of it.
        JSONObject status = new JSONObject(call(app, "voiceRecordLevel", null));
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !(status.optBoolean("recording") && status.optDouble("seconds", 0) >= seconds); ) {
            app.settle(50, NONE);
            status = new JSONObject(call(app, "voiceRecordLevel", null));
        }
        return status;
    }

    /** Posts an op and returns its reply. */
    static String call(AppHarness app, String op, JSONObject args) throws Exception {
        int id = app.post(op, args);
        awaitReply(app, id);
        return app.reply(id);
    }

    /** The engines are process-wide: each test starts from stopped engines with no models. */
    @Before
    public void resetEngines() {
        // A test that leaves a model path, label or restart count behind would change the event
        // sequences the next test asserts, such as the single retry in the crash test.
        for (VoiceEngine engine : new VoiceEngine[]{VoiceEngine.STUDIO, VoiceEngine.FAST}) {
            engine.listener = null;
            engine.shutdown();
            engine.model = null;
            engine.modelDir = null;
            engine.arModelDir = null;
            engine.label = null;
            engine.restartCount = 0;
        }
        // The download engine's instance is also dropped so it does not carry over between tests.
        DownloadEngine.instance = null;
    }

    /** Puts stand-in models in files/engines as a finished download leaves them. */
    static void install(String... ids) throws Exception {
        // Every test calls this before building its AppHarness.
        AppHarness.installModels(new File(RuntimeEnvironment.getApplication().getFilesDir(), "engines"), ids);
    }

    /** A 16-bit mono WAV: a tone of the given seconds between short silences. */
    static File wav(String name, int rate, double seconds) throws IOException {
        // The tone gets half a second of silence on each side. For rate 44100 and 8 s: 396900
        // frames, tone from frame 22050 up to 374850, leaving 22050 silent frames at the end.
        int frames = (int) (rate * (seconds + 1.0));
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data bytes; byte rate is rate × 2 and block align 2, for one
        // 16-bit channel.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            boolean tone = i >= rate / 2 && i < rate / 2 + rate * seconds;
            // A 220 Hz sine at amplitude 8000, scaled by 1 + 0.5 sin(i × 0.0007), so its peak
            // swings between 4000 and 12000 instead of staying level.
            b.putShort((short) (tone ? 8000 * Math.sin(2 * Math.PI * 220 * i / rate) * (1 + 0.5 * Math.sin(i * 0.0007)) : 0));
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), b.array());
        return f;
    }

    /** Seconds of a 16-bit mono WAV the app or a helper wrote. */
    static double seconds(File f) throws IOException {
        // Assumes a bare 44-byte header, one channel and 16 bits, with the sample rate at byte 24.
        // A 48 kHz file of 768044 bytes gives (768044 − 44) / 2 / 48000 = 8.0 s.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b.array(), 0, 4, StandardCharsets.US_ASCII));
        return (b.limit() - 44) / 2.0 / b.getInt(24);
    }

    static JSONObject job(String id, String engine, String text) throws Exception {
        // Every job targets book b1 and writes id.wav, the path audio(id) reads back; with a null
        // engine the key is left out, and such jobs report under "studio".
        JSONObject job = new JSONObject().put("id", id).put("text", text).put("book", "b1").put("file", id + ".wav");
        return engine == null ? job : job.put("engine", engine);
    }

    static JSONObject synth(JSONObject... jobs) throws Exception {
        return new JSONObject().put("jobs", new JSONArray(java.util.Arrays.asList(jobs)));
    }

    /** The voice events of one engine, as "state id" lines in order. */
    static List<String> voiceEvents(AppHarness app, String engine) throws Exception {
        // Output is cumulative since the harness began, so tests clear app.output to look at just
        // one phase.
        List<String> seen = new ArrayList<>();
        for (String line : app.output) {
            if (!line.startsWith("event ")) continue;
            JSONObject e = new JSONObject(line.substring(6));
            if (engine.equals(e.optString("engine")) && e.optString("event").equals("voice")) seen.add(e.optString("state") + " " + e.optString("id"));
            if (engine.equals(e.optString("engine")) && e.optString("event").equals("voiceEngine")) seen.add("engine " + e.optString("state"));
        }
        return seen;
    }

    static File audio(String id) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/b1/audio/" + id + ".wav");
    }

    @Test
    public void synthWritesWavsOnBothEngines() throws Exception {
        // Loading happens once per engine, before the first start, and the jobs of each engine run
        // in posted order.
        install("voice-t3", "voice-s3", "voice-fast");
        app = new AppHarness();
        app.post("ready", null);
        int studio = app.post("synth", synth(job("s1", null, "Hello there"), job("s2", null, "Hello there, a longer one")));
        int fast = app.post("synth", synth(job("f1", "fast", "One"), job("f2", "fast", "One two three four")));
        await(app, "studio", "done s2", NONE);
        await(app, "fast", "done f2", NONE);
        assertEquals("{\"ok\":true,\"queued\":2}", app.reply(studio));
        assertEquals("{\"ok\":true,\"queued\":2}", app.reply(fast));
        assertEquals(List.of("engine loading", "engine ready", "start s1", "done s1", "start s2", "done s2"), voiceEvents(app, "studio"));
        assertEquals(List.of("engine loading", "engine ready", "start f1", "done f1", "start f2", "done f2"), voiceEvents(app, "fast"));
        // Longer text gives a longer WAV on both engines.
        assertTrue(seconds(audio("s2")) > seconds(audio("s1")) && seconds(audio("s1")) > 0.5);
        assertTrue(seconds(audio("f2")) > seconds(audio("f1")) && seconds(audio("f1")) > 0.2);
        assertEquals("{\"state\":\"ready\",\"pending\":0,\"configured\":true,\"fast\":true}", call(app, "voiceEngine", null));
    }

    @Test
    public void synthWithoutStudioModelAnswersEngine() throws Exception {
        // Only the fast model is present, so the studio engine is not configured.
        install("voice-fast");
        app = new AppHarness();
        app.post("ready", null);
        int mixed = app.post("synth", synth(job("f1", "fast", "One"), job("s1", null, "Two")));
        int state = app.post("voiceEngine", null);
        // A fixed 300 ms settle is enough here, since neither reply waits on synthesis.
        app.settle(300, NONE);
        // One studio job in the batch is enough for the whole request to be refused with reason
        // "engine".
        assertEquals("{\"ok\":false,\"reason\":\"engine\"}", app.reply(mixed));
        assertEquals("{\"state\":\"stopped\",\"pending\":0,\"configured\":false,\"fast\":true}", app.reply(state));
    }

    @Test
    public void pauseHoldsQueueCancelDropsJobsResumeRunsTheRest() throws Exception {
        install("voice-t3", "voice-s3", "voice-fast");
        app = new AppHarness();
        app.post("ready", null);
        app.post("synth", synth(job("s1", null, "One"), job("s2", null, "Two"), job("s3", null, "Three")));
        // Posted right after the queue, before the engine is ready; busy is empty because no job
        // had started.
        int pause = app.post("synthPause", null);
        await(app, "studio", "engine ready", NONE);
        assertEquals("{\"ok\":true,\"busy\":\"\"}", app.reply(pause));
        assertEquals(List.of("engine loading", "engine ready"), voiceEvents(app, "studio"));
        String pending = call(app, "voiceEngine", null);
        // While paused, all three jobs stay pending.
        assertTrue(pending, pending.contains("\"pending\":3"));
        // s2 is cancelled while still queued, so it never starts and leaves no file.
        app.post("synthCancel", new JSONObject().put("ids", new JSONArray().put("s2")));
        app.post("synthResume", null);
        await(app, "studio", "done s3", NONE);
        assertEquals(List.of("engine loading", "engine ready", "start s1", "done s1", "start s3", "done s3"), voiceEvents(app, "studio"));
        assertFalse(audio("s2").exists());

        // In flight: the fast engine drops the job and goes on; the studio one is restarted.
        app.post("synth", synth(job("f1", "fast", "One two three four five six"), job("f2", "fast", "Two")));
        // f1 has the longest text so that it is still being spoken when the cancel arrives.
        app.post("synthCancel", new JSONObject().put("ids", new JSONArray().put("f1")));
        await(app, "fast", "done f2", NONE);
        // Clearing here makes the sequences below hold only the second round.
        app.output.clear();
        app.post("synth", synth(job("f3", "fast", "One two three four five six"), job("f4", "fast", "Two")));
        app.post("synthCancel", new JSONObject().put("ids", new JSONArray().put("f3")));
        app.post("synth", synth(job("s4", null, "Four"), job("s5", null, "Five")));
        app.post("synthCancel", new JSONObject().put("ids", new JSONArray().put("s4")));
        await(app, "studio", "done s5", NONE);
        await(app, "fast", "done f4", NONE);
        // f3 starts but reports neither done nor error, and f4 follows with no engine reload.
        assertEquals(List.of("start f3", "start f4", "done f4"), voiceEvents(app, "fast"));
        // Cancelling s4 mid-synthesis stops the studio engine, which reloads before s5.
        assertEquals(List.of("start s4", "engine stopped", "engine loading", "engine ready", "start s5", "done s5"), voiceEvents(app, "studio"));
    }

    @Test
    public void crashRequeuesOnceAndTwoFailedStartsGiveUp() throws Exception {
        install("voice-t3", "voice-s3");
        app = new AppHarness();
        // The helper process is this file in the native library directory; the test replaces it
        // with shell scripts.
        File helper = new File(app.activity.getApplicationInfo().nativeLibraryDir, "libkbvoice.so");
        // A helper that gets ready and dies on its first command.
        Files.write(helper.toPath(), "#!/bin/sh\necho '{\"event\":\"ready\"}'\nread line\nexit 3\n".getBytes());
        app.post("ready", null);
        app.post("synth", synth(job("s1", null, "One")));
        await(app, "studio", "error s1", NONE);
        // The first crash requeues s1 on a fresh engine; the second crash on the same job ends it
        // with "error s1".
        assertEquals(List.of("engine loading", "engine ready", "start s1", "engine crashed", "engine loading", "engine ready", "start s1",
                "error s1", "engine crashed"), voiceEvents(app, "studio"));
        app.output.clear();
        // A helper that never gets ready: the second failed start gives up on the queue.
        Files.write(helper.toPath(), "#!/bin/sh\nexit 1\n".getBytes());
        app.post("synth", synth(job("s2", null, "Two")));
        await(app, "studio", "engine error", NONE);
        // Neither start reaches ready: after the second crash s2 fails and the engine reports
        // "error" instead of loading again.
        assertEquals(List.of("engine loading", "engine crashed", "engine loading", "error s2", "engine error"), voiceEvents(app, "studio"));
    }

    @Test
    public void voiceFromFileIsBakedListedRenamedDeleted() throws Exception {
        install("voice-t3", "voice-s3");
        app = new AppHarness();
        app.post("ready", null);
        File clip = wav("clip.wav", 44100, 8.0);
        int add = app.post("voiceAddFile", new JSONObject().put("name", "Ann Lee").put("gender", "f").put("consent", true));
        // The clip is handed to settle while waiting, and the bake runs as a studio job named
        // "bake-" plus the new id.
        await(app, "studio", "done bake-", List.of(clip));
        JSONObject made = new JSONObject(app.reply(add));
        assertTrue(made.toString(), made.getBoolean("ok") && made.getBoolean("baked"));
        String id = made.getString("id");
        // The id is "u:" plus the name lower-cased with its space removed, then a dash and more.
        assertTrue(id.startsWith("u:annlee-"));
        assertEquals(8.0, made.getDouble("seconds"), 0.3);
        // The folder under files/voices is the id without its "u:" prefix.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voices/" + id.substring(2));
        assertEquals(made.getDouble("seconds"), seconds(new File(dir, "sample.wav")), 0.01);
        assertTrue(new File(dir, "speaker_emb.npy").exists());
        // A successful bake leaves no try counter behind.
        assertFalse(new File(dir, ".bake-tries").exists());
        // Entries 0 and 1 are the engine loading and ready events.
        assertEquals(List.of("start bake-" + id, "done bake-" + id), voiceEvents(app, "studio").subList(2, 4));

        JSONObject voice = new JSONObject(call(app, "voiceList", null)).getJSONArray("voices").getJSONObject(0);
        assertEquals(id, voice.getString("id"));
        assertEquals("Ann Lee", voice.getJSONObject("name").getString("en"));
        assertEquals("file", voice.getString("source"));

        assertEquals("{\"ok\":true}", call(app, "voiceRename", new JSONObject().put("id", id).put("name", "Ann").put("gender", "m")));
        // An id with a "b:" prefix is refused.
        assertEquals("{\"ok\":false}", call(app, "voiceRename", new JSONObject().put("id", "b:" + id.substring(2)).put("name", "X")));
        JSONObject renamed = new JSONObject(new String(Files.readAllBytes(new File(dir, "voice.json").toPath()), StandardCharsets.UTF_8));
        // The rename also lands under the "ar" key of the name, along with the new gender.
        assertEquals("Ann", renamed.getJSONObject("name").getString("ar"));
        assertEquals("m", renamed.getString("gender"));

        assertEquals("{\"ok\":true}", call(app, "voiceDelete", new JSONObject().put("id", id)));
        assertFalse(dir.exists());
        assertEquals(0, new JSONObject(call(app, "voiceList", null)).getJSONArray("voices").length());
    }

    @Test
    public void voiceFromMicrophoneIsBakedAndTooShortIsRefused() throws Exception {
        install("voice-t3", "voice-s3");
        app = new AppHarness();
        app.post("ready", null);
        AppHarness.feedMicrophone(wav("speech.wav", 48000, 7.0));
        int start = app.post("voiceRecordStart", null);
        JSONObject status = awaitRecorded(app, 7.9);
        // The level is reported in dB, below zero for this tone.
        assertTrue(status.toString(), status.getBoolean("recording") && status.getDouble("seconds") >= 7.9 && status.getDouble("db") < 0);
        int stop = app.post("voiceRecordStop", new JSONObject().put("name", "Mic"));
        await(app, "studio", "done bake-", NONE);
        assertEquals("{\"ok\":true}", app.reply(start));
        JSONObject made = new JSONObject(app.reply(stop));
        assertTrue(made.toString(), made.getBoolean("ok") && made.getBoolean("baked"));
        // Eight seconds are fed in, yet the reported length matches the 7 s tone.
        assertEquals(7.0, made.getDouble("seconds"), 0.3);
        JSONObject voice = new JSONObject(call(app, "voiceList", null)).getJSONArray("voices").getJSONObject(0);
        assertEquals(made.getString("id"), voice.getString("id"));
        assertEquals("recording", voice.getString("source"));

        AppHarness.feedMicrophone(wav("short.wav", 48000, 3.0));
        app.post("voiceRecordStart", null);
        awaitRecorded(app, 3.9);
        int tooShort = app.post("voiceRecordStop", null);
        awaitReply(app, tooShort);
        // A 3 s tone is refused with reason "short".
        assertTrue(app.reply(tooShort), app.reply(tooShort).startsWith("{\"ok\":false,\"reason\":\"short\""));
        AppHarness.feedMicrophone(wav("gone.wav", 48000, 7.0));
        app.post("voiceRecordStart", null);
        awaitRecorded(app, 7.9);
        // A discarded recording answers ok and saves nothing; a stop with no recording running
        // answers ok:false.
        assertEquals("{\"ok\":true}", call(app, "voiceRecordStop", new JSONObject().put("discard", true)));
        assertEquals("{\"ok\":false}", call(app, "voiceRecordStop", null));
        // Only the folder of the first baked voice remains.
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getFilesDir(), "voices").list().length);
    }

    @Test
    public void readyBakesWaitingSamplesAtMostTwice() throws Exception {
        install("voice-t3", "voice-s3");
        File voices = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voices");
        File clip = wav("clip.wav", 24000, 7.0);
        // Four waiting voices: fresh has no try counter, tried has 1, spent has 2, and broken has
        // a sample that is not a WAV.
        for (String name : new String[]{"fresh", "tried", "spent", "broken"}) {
            File dir = new File(voices, name);
            dir.mkdirs();
            Files.write(new File(dir, "voice.json").toPath(), "{\"name\":{\"en\":\"V\",\"ar\":\"V\"}}".getBytes());
            Files.copy(clip.toPath(), new File(dir, "sample.wav").toPath());
        }
        Files.write(new File(voices, "tried/.bake-tries").toPath(), "1".getBytes());
        Files.write(new File(voices, "spent/.bake-tries").toPath(), "2".getBytes());
        Files.write(new File(voices, "broken/sample.wav").toPath(), "not a wav".getBytes());
        app = new AppHarness();
        app.post("ready", null);
        // The "ready" op alone starts baking the waiting samples.
        await(app, "studio", "error bake-u:broken", NONE);
        await(app, "studio", "done bake-u:tried", NONE);
        await(app, "studio", "done bake-u:fresh", NONE);
        List<String> ids = new ArrayList<>();
        JSONArray listed = new JSONObject(call(app, "voiceList", null)).getJSONArray("voices");
        for (int i = 0; i < listed.length(); i++) ids.add(listed.getJSONObject(i).getString("id"));
        // Only the voices that baked are listed; spent and broken are left out.
        assertEquals(List.of("u:fresh", "u:tried"), ids.stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertFalse(new File(voices, "fresh/.bake-tries").exists());
        // broken had no counter and ends at 2, its two failed tries.
        assertEquals("2", new String(Files.readAllBytes(new File(voices, "broken/.bake-tries").toPath())));
        // A voice already at two tries is never started.
        assertFalse(voiceEvents(app, "studio").stream().anyMatch(e -> e.contains("spent")));
    }
}
