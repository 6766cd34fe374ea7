package com.ixrivio.khbros.audiobook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import app.audio.DownloadState;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the host's and the page's part around the app's own MainActivity: puts the helper
 * stand-ins in nativeLibraryDir, starts the stand-in model host, builds the activity through its
 * lifecycle, posts ops through the KTAndroid bridge it registered, answers pickers from given
 * files, and collects every KTB.reply and KTB.event the app sends.
 */
public final class AppHarness {
    /** Records every script the app evaluates, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private static boolean providersStarted;
    private final Object bridge;
    private int nextId = 1;
    private int seen;
    public final List<String> output = new ArrayList<>();

    public AppHarness() throws Exception {
        File root = new File(System.getProperty("user.dir"));
        Application app = RuntimeEnvironment.getApplication();
        File nativeDir = new File(app.getDataDir(), "native");
        nativeDir.mkdirs();
        File[] helpers = new File(root, "stubs/native").listFiles();
        if (helpers != null) {
            for (File helper : helpers) {
                File to = new File(nativeDir, helper.getName());
                Files.copy(helper.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                to.setExecutable(true);
            }
        }
        app.getApplicationInfo().nativeLibraryDir = nativeDir.getPath();
        // FileProvider keeps its roots in a static cache; each test has new app folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        synchronized (roots.get(null)) {
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        }
        stubs.ModelHost.start(new File(root, "stubs/models"));
        stubs.LicenceHost.start();
        // The files dir has room: 1 GiB free, as StatFs reports it (Robolectric reports none by default).
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 1 << 18, 1 << 18, 1 << 18);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        synchronized (RecordingWebView.scripts) {
            RecordingWebView.scripts.clear();
        }
        // The set of running work is process-wide: each test starts as a fresh process, with none.
        DownloadState.active.clear();
        // Android creates the manifest's content providers as the process starts; Robolectric only when one is asked
        // for. The libraries' state they set up lives as long as the sandbox's classes, so they start once per sandbox.
        if (!providersStarted) {
            providersStarted = true;
            for (android.content.pm.ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowWebView web = shadowOf(activity.webView);
        bridge = web.getJavascriptInterface("KTAndroid");
    }

    /** Posts one op through the bridge, as the page does, and returns its id. */
    public int post(String op, JSONObject args) throws Exception {
        int id = nextId++;
        JSONObject message = new JSONObject().put("id", id).put("op", op).put("args", args == null ? new JSONObject() : args);
        bridge.getClass().getMethod("post", String.class).invoke(bridge, message.toString());
        return id;
    }

    /** Feeds the microphone (Robolectric's AudioRecord source) from a 16-bit WAV; after its end reads get nothing. */
    public static void feedMicrophone(File wav) throws java.io.IOException {
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int at = 12;
        while (at + 8 <= bytes.limit() && bytes.getInt(at) != 0x61746164) at += 8 + bytes.getInt(at + 4) + (bytes.getInt(at + 4) & 1);
        bytes.position(Math.min(at + 8, bytes.limit()));
        java.nio.ByteBuffer pcm = bytes.slice().order(java.nio.ByteOrder.LITTLE_ENDIAN);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                synchronized (pcm) {
                    int n = Math.min(size, pcm.remaining() / 2);
                    for (int i = 0; i < n; i++) data[offset + i] = pcm.getShort();
                    if (n == 0) try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    return n;
                }
            }
        });
    }

    /** Answers the next picker the app started with these files (none: cancelled). */
    public boolean answerPicker(List<File> files) {
        ShadowActivity shadow = shadowOf((Activity) activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) return false;
        Intent data = null;
        if (!files.isEmpty()) {
            data = new Intent();
            data.setData(Uri.fromFile(files.get(0)));
            // "Save as": the document host creates the chosen file and answers with its content Uri.
            if (Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction())) {
                try {
                    data.setData(stubs.DocumentHost.create(activity, files.get(0)));
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
            // The folder picker answers with the tree Uri of the chosen folder.
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.intent.getAction())) {
                data.setData(stubs.DocumentHost.tree(files.get(0)));
            }
            if (files.size() > 1 || Intent.ACTION_OPEN_DOCUMENT.equals(started.intent.getAction())
                    && started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                ClipData clip = ClipData.newRawUri("", Uri.fromFile(files.get(0)));
                for (int i = 1; i < files.size(); i++) clip.addItem(new ClipData.Item(Uri.fromFile(files.get(i))));
                data.setClipData(clip);
            }
        }
        shadow.receiveResult(started.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return true;
    }

    /** Runs the main looper until nothing new has come for quietMs; returns the new lines. */
    public List<String> settle(long quietMs, List<File> pick) throws Exception {
        List<String> fresh = new ArrayList<>();
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() - last < quietMs) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answerPicker(pick)) last = System.currentTimeMillis();
            List<String> lines = drain();
            if (!lines.isEmpty()) {
                fresh.addAll(lines);
                last = System.currentTimeMillis();
            } else {
                Thread.sleep(20);
            }
        }
        return fresh;
    }

    /**
     * Runs the main looper's due tasks one at a time until a new line matches (at most timeoutMs)
     * and returns whether one did. What the app's threads sent after that line stays unhandled, so
     * a test can act while a job is known to be running even when the job's later lines are
     * already queued.
     */
    public boolean runUntil(java.util.function.Predicate<String> match, long timeoutMs) throws Exception {
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            if (main.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            main.runOneTask();
            for (String line : drain()) {
                if (match.test(line)) return true;
            }
        }
        return false;
    }

    private List<String> drain() {
        List<String> lines = new ArrayList<>();
        synchronized (RecordingWebView.scripts) {
            for (; seen < RecordingWebView.scripts.size(); seen++) {
                String line = decode(RecordingWebView.scripts.get(seen));
                if (line != null) lines.add(line);
            }
        }
        output.addAll(lines);
        return lines;
    }

    /** KTB.reply(id, "text") becomes "reply id text", KTB.event(json) becomes "event json". */
    static String decode(String script) {
        try {
            if (script.startsWith("KTB.reply(")) {
                int comma = script.indexOf(',');
                String id = script.substring("KTB.reply(".length(), comma).trim();
                String quoted = script.substring(comma + 1, script.lastIndexOf(')')).trim();
                return "reply " + id + " " + new JSONArray("[" + quoted + "]").getString(0);
            }
            if (script.startsWith("KTB.event(")) {
                return "event " + script.substring("KTB.event(".length(), script.lastIndexOf(')'));
            }
        } catch (Exception e) {
            return "unreadable " + script;
        }
        return null;
    }

    /** Runs the app until op id has its reply (at most timeoutMs), answering pickers with pick. */
    public String awaitReply(int id, long timeoutMs, List<File> pick) throws Exception {
        for (long end = System.currentTimeMillis() + timeoutMs; reply(id) == null && System.currentTimeMillis() < end; ) settle(50, pick);
        return reply(id);
    }

    /** Puts the stand-in models of these engines.json ids in engines as a finished download leaves them. */
    public static void installModels(File engines, String... ids) throws Exception {
        File root = new File(System.getProperty("user.dir"));
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(root, "src/main/assets/web/engines.json").toPath()), java.nio.charset.StandardCharsets.UTF_8));
        engines.mkdirs();
        for (String id : ids) {
            JSONObject spec = manifest.getJSONObject(id);
            File model = new File(root, "stubs/models/" + spec.getString("file"));
            if (!spec.has("unzip")) {
                Files.copy(model.toPath(), new File(engines, spec.getString("file")).toPath());
                continue;
            }
            File dir = new File(engines, spec.getString("unzip"));
            dir.mkdirs();
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(Files.newInputStream(model.toPath()))) {
                for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, e.getName()))) {
                        zip.transferTo(out);
                    }
                }
            }
            Files.write(new File(dir, ".ok").toPath(), spec.getString("sha256").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** The reply text for an op id, or null. */
    public String reply(int id) {
        for (String line : output) {
            if (line.startsWith("reply " + id + " ")) return line.substring(("reply " + id + " ").length());
        }
        return null;
    }
}
