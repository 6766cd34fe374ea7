/*
 * Drives the app's engine downloads end to end through AppHarness: each test posts bridge ops
 * ("engineDownload", "engineCancel", "engineRemove", "engines") and reads the app's replies and
 * "engine" events back from the recorded scripts. A test either keeps the shipped engines.json or
 * swaps in its own manifest by setting DownloadEngine.instance before the harness builds the
 * activity. Partial files and archives written into the engines folder beforehand steer the
 * download into resume, checksum-mismatch or unpack paths. The static engine, service instance and
 * pending queue are reset before each test, and any running engine is cancelled after it.
 */
package com.ixrivio.khbros.audiobook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import app.audio.DownloadEngine;
import app.audio.VoiceEngine;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** Engine downloads (J14) from the stand-in model host, and the service that keeps them going (E5). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class DownloadsTest {
    private static final File ROOT = new File(System.getProperty("user.dir"));
    private AppHarness app;
    private File engines;

    @Before
    public void clean() {
        // Static state outlives a test in the same sandbox, so no engine, service or pending work
        // from an earlier test carries over.
        DownloadEngine.instance = null;
        DownloadService.pending.clear();
        DownloadService.instance = null;
        // The folder the engine installs into; tests fill it before start to set up partial or
        // finished files.
        engines = new File(RuntimeEnvironment.getApplication().getFilesDir(), "engines");
    }

    @After
    public void stop() {
        // Cancelling stops a download still running, for instance one still retrying, so it does
        // not keep working into the next test.
        if (DownloadEngine.instance != null) DownloadEngine.instance.cancel();
        DownloadEngine.instance = null;
    }

    /** Starts the app with this manifest in place of the shipped one (null: the shipped one). */
    private void start(JSONObject manifest) throws Exception {
        // The replacement engine must exist before AppHarness builds the activity; otherwise the
        // app uses the shipped manifest.
        if (manifest != null) DownloadEngine.instance = new DownloadEngine(engines, manifest.toString());
        app = new AppHarness();
        // "ready" is posted the way the page posts it once loaded; every test starts this way
        // before sending engine ops.
        app.post("ready", null);
    }

    private static JSONObject shipped() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(ROOT, "src/main/assets/web/engines.json").toPath()), StandardCharsets.UTF_8));
    }

    private static byte[] model(String name) throws Exception {
        return Files.readAllBytes(new File(ROOT, "stubs/models/" + name).toPath());
    }

    private JSONObject call(String op, JSONObject args) throws Exception {
        // Waits until nothing new has come for 200 ms, so the reply must have arrived by then for
        // the parse to succeed.
        int id = app.post(op, args);
        app.settle(200, new ArrayList<>());
        return new JSONObject(app.reply(id));
    }

    /** Runs until an engine event with this state (and group) came, and returns it. */
    private JSONObject await(String state, String group) throws Exception {
        // Scans every engine event seen so far on each pass, so an event that came before this
        // call still matches; it gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            app.settle(50, new ArrayList<>());
            for (JSONObject e : events()) {
                if (e.getString("state").equals(state) && (group == null || e.getString("group").equals(group))) return e;
            }
        }
        // On failure the message carries all output and, if present, the app's download log, to
        // show how far the job got.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "support/logs/download.log");
        throw new AssertionError("no " + state + " for " + group + " in " + app.output
                + (log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : ""));
    }

    private List<JSONObject> events() throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Walks a copy of the output; substring(6) drops the "event " prefix that
        // AppHarness.decode adds, and only events named "engine" are kept.
        for (String line : new ArrayList<>(app.output)) {
            if (line.startsWith("event ")) {
                JSONObject e = new JSONObject(line.substring(6));
                if ("engine".equals(e.optString("event"))) found.add(e);
            }
        }
        return found;
    }

    private static String hex(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        // Lowercase hex of the SHA-256 digest, two digits per byte, for checksums in the test
        // manifests.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format("%02x", b));
        return s.toString();
    }

    // J14: the voice group and a text group download from the model host and show as installed.
    @Test
    public void downloadsTheVoiceAndListenGroups() throws Exception {
        start(null);
        assertTrue(call("engineDownload", new JSONObject().put("group", "voice")).getBoolean("ok"));
        await("done", "voice");
        call("engineDownload", new JSONObject().put("group", "listen"));
        await("done", "listen");
        JSONObject status = call("engines", null);
        assertTrue(status.getJSONObject("_all").getBoolean("installed"));
        assertTrue(status.getJSONObject("_groups").getJSONObject("listen").getBoolean("installed"));
        assertFalse(status.getJSONObject("_groups").getJSONObject("translate").getBoolean("installed"));
        assertTrue(status.getJSONObject("voice-fast").getBoolean("usable"));
        assertArrayEquals(model("voice-t3.gguf"), Files.readAllBytes(new File(engines, "voice-t3.gguf").toPath()));
        assertArrayEquals(model("listen.bin"), Files.readAllBytes(new File(engines, "listen.bin").toPath()));
        assertTrue(new File(engines, "voice-fast/model.int8.onnx").isFile());
        // The .ok marker holds the manifest's sha256, the same form AppHarness.installModels
        // writes.
        assertEquals(shipped().getJSONObject("voice-fast").getString("sha256"),
                new String(Files.readAllBytes(new File(engines, "voice-fast/.ok").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(engines, "listen.bin.partial").exists());
        // The fast voice engine resolves its model folder to the unpacked download.
        assertEquals(new File(engines, "voice-fast").getPath(), VoiceEngine.FAST.modelDir);

        call("engineDownload", new JSONObject().put("group", "arvoices"));
        await("done", "arvoices");
        // The tokens file in the unpacked Arabic voice must equal the one shipped in the web
        // assets.
        assertArrayEquals(Files.readAllBytes(new File(ROOT, "src/main/assets/web/tokens/voice-fast-ar-eg.txt").toPath()),
                Files.readAllBytes(new File(engines, "voice-fast-ar-eg/tokens.txt").toPath()));
        assertEquals(new File(engines, "voice-fast-ar").getPath(), VoiceEngine.FAST.arModelDir);
    }

    /** A manifest of one entry in group g, fetched from the model host's pieces of a stand-in file. */
    private static JSONObject entry(String group, String file, int bytes, String sha256) throws Exception {
        JSONArray parts = new JSONArray();
        // One URL per 16384-byte piece: for 20000 bytes, i=0 (0<20000) and i=1 (16384<20000) pass
        // and i=2 (32768) stops, giving two parts; 100 bytes give one.
        for (int i = 0; i * 16384 < bytes; i++) parts.put("http://127.0.0.1:18431/" + file + "/part" + i);
        return new JSONObject().put("group", group).put("file", file).put("bytes", bytes).put("sha256", sha256)
                .put("parts", parts).put("partBytes", 16384);
    }

    // A piece cut short resumes where the partial file ends; a file whose checksum does not match
    // is deleted and retried; a cancel ends the wait and clears the whole queue.
    @Test
    public void resumesACutPieceAndRetriesABadChecksumUntilCancelled() throws Exception {
        byte[] listen = model("listen.bin");
        byte[] translate = model("translate.bin");
        // "bad" is given the checksum of listen.bin, so translate.bin can never verify; "later"
        // only has to sit in the queue behind it.
        JSONObject manifest = new JSONObject()
                .put("cut", entry("cut", "listen.bin", listen.length, hex(listen)))
                .put("bad", entry("bad", "translate.bin", translate.length, hex(listen)))
                .put("later", entry("later", "write.bin", 20000, "0"));
        engines.mkdirs();
        // The partial holds the whole first piece plus 2000 bytes of the second, so the resume
        // starts inside the second piece.
        Files.write(new File(engines, "listen.bin.partial").toPath(), Arrays.copyOf(listen, 16384 + 2000));
        // A complete but wrong translate.bin partial makes the job go straight to verifying and
        // fail the check.
        Files.write(new File(engines, "translate.bin.partial").toPath(), translate);
        start(manifest);
        call("engineDownload", new JSONObject().put("group", "cut"));
        assertEquals("cut", await("fileDone", "cut").getString("which"));
        assertArrayEquals(listen, Files.readAllBytes(new File(engines, "listen.bin").toPath()));
        for (JSONObject e : events()) {
            assertFalse(e.toString(), e.getString("state").equals("retrying"));
            // Every progress event must report more than the bytes already on disk, which shows
            // the download never started over from zero.
            if (e.getString("state").equals("progress")) assertTrue(e.getLong("received") > 16384 + 2000);
        }

        call("engineDownload", new JSONObject().put("group", "bad"));
        await("verifying", "bad");
        // The first checksum mismatch waits 2 before retrying.
        assertEquals(2, await("retrying", "bad").getInt("wait"));
        // The pieces fetched again do not clear the count, so the second mismatch waits longer
        // and the ninth ends in the error.
        List<JSONObject> retries = new ArrayList<>();
        // events() returns all events so far, so the list is rebuilt each pass until two "bad"
        // retries are seen or 20 seconds pass.
        for (long until = System.currentTimeMillis() + 20000; retries.size() < 2 && System.currentTimeMillis() < until; ) {
            app.settle(50, new ArrayList<>());
            retries.clear();
            for (JSONObject e : events()) if (e.getString("state").equals("retrying") && e.getString("group").equals("bad")) retries.add(e);
        }
        // The second wait is 4, twice the first, because the mismatch count was not reset by
        // fetching the pieces again.
        assertEquals(4, retries.get(1).getInt("wait"));
        // A mismatched file is deleted in both its partial and final forms.
        assertFalse(new File(engines, "translate.bin.partial").exists());
        assertFalse(new File(engines, "translate.bin").exists());
        call("engineDownload", new JSONObject().put("group", "later"));
        await("queued", "later");
        // The cancel must end the "bad" job still waiting to retry and also drop "later" from the
        // queue, while "cut" stays installed.
        assertTrue(call("engineCancel", null).getBoolean("ok"));
        await("cancelled", "bad");
        JSONObject groups = call("engines", null).getJSONObject("_groups");
        assertFalse(groups.getJSONObject("later").getBoolean("queued"));
        assertFalse(groups.getJSONObject("bad").getBoolean("installed"));
        assertTrue(groups.getJSONObject("cut").getBoolean("installed"));
    }

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in pairs: an entry name, then its text stored as UTF-8.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // A finished archive is unpacked with its .ok, entries that point outside its folder are
    // skipped; a remove deletes the group's files and reports it.
    @Test
    public void unpacksWithinItsFolderAndRemoves() throws Exception {
        // "../pack2/beside.txt" lands in a sibling whose name starts with "pack", so a check
        // comparing only path prefixes as strings would let it through.
        byte[] archive = zip("model.int8.onnx", "m", "sub/tokens.txt", "t", "../escaped.txt", "x", "../pack2/beside.txt", "y");
        JSONObject manifest = new JSONObject().put("pack", new JSONObject().put("group", "natural").put("file", "pack.zip")
                .put("bytes", archive.length).put("sha256", hex(archive)).put("parts", new JSONArray().put("http://127.0.0.1:1/none"))
                .put("unzip", "pack"));
        engines.mkdirs();
        Files.write(new File(engines, "pack.zip.partial").toPath(), archive);
        start(manifest);
        call("engineDownload", new JSONObject().put("group", "natural"));
        await("done", "natural");
        assertEquals("m", new String(Files.readAllBytes(new File(engines, "pack/model.int8.onnx").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(engines, "pack/sub/tokens.txt").isFile());
        // Neither entry that climbs out of the pack folder may be written.
        assertFalse(new File(engines, "escaped.txt").exists());
        assertFalse(new File(engines, "pack2").exists());
        assertFalse(new File(engines, "pack.zip.partial").exists());
        JSONObject pack = call("engines", null).getJSONObject("pack");
        assertTrue(pack.getBoolean("installed"));
        assertTrue(pack.getBoolean("usable"));

        // A remove deletes the unpacked folder and emits a "removed" event for the group.
        assertTrue(call("engineRemove", new JSONObject().put("group", "natural")).getBoolean("ok"));
        await("removed", "natural");
        assertFalse(new File(engines, "pack").exists());
        assertFalse(call("engines", null).getJSONObject("_groups").getJSONObject("natural").getBoolean("installed"));
    }

    // Too little room: a space error and nothing queued or started.
    @Test
    public void refusesWithoutRoom() throws Exception {
        start(null);
        // Ten free blocks at ShadowStatFs's 4096-byte block size give the 40960 bytes the error
        // reports.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100, 10, 10);
        call("engineDownload", new JSONObject().put("group", "voice"));
        JSONObject error = await("error", "voice");
        assertEquals("space", error.getString("reason"));
        assertEquals(40960, error.getLong("free"));
        // The needed size is checked against a fixed figure, so a change to the shipped voice
        // group's sizes changes this test.
        assertEquals(94224 + 300L * 1024 * 1024, error.getLong("needed"));
        // A refused download leaves nothing pending for the service and nothing queued in the
        // status.
        assertTrue(DownloadService.pending.isEmpty());
        assertFalse(call("engines", null).getJSONObject("_groups").getJSONObject("voice").getBoolean("queued"));
    }

    // E5: a running download holds the service with its notification; it stops when the queue empties.
    @Test
    public void downloadKeepsTheServiceUntilTheQueueEmpties() throws Exception {
        DownloadService.Companion.setDownloadGroup("voice");
        JSONObject manifest = new JSONObject().put("gone", entry("voice", "gone.bin", 100, "0"));
        start(manifest);
        call("engineDownload", null);
        // Waiting for a retry means the download is still running when the started service is
        // inspected.
        await("retrying", "voice");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        // Robolectric records the start request without running the service, so the test builds it
        // from that intent and delivers the start command itself.
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading: Voice engine", shadowOf(shown).getContentTitle());
        assertEquals("0% · keeps going if you leave the app", shadowOf(shown).getContentText());
        assertEquals(0, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // While the download is active the service must not have stopped itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        call("engineCancel", null);
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(DownloadService.pending.isEmpty());
    }
}
