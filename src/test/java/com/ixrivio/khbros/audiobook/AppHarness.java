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
        stubs.ModelHost.start(new File(root, "stubs/models"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        synchronized (RecordingWebView.scripts) {
            RecordingWebView.scripts.clear();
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

    /** Answers the next picker the app started with these files (none: cancelled). */
    public boolean answerPicker(List<File> files) {
        ShadowActivity shadow = shadowOf((Activity) activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) return false;
        Intent data = null;
        if (!files.isEmpty()) {
            data = new Intent();
            data.setData(Uri.fromFile(files.get(0)));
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

    /** The reply text for an op id, or null. */
    public String reply(int id) {
        for (String line : output) {
            if (line.startsWith("reply " + id + " ")) return line.substring(("reply " + id + " ").length());
        }
        return null;
    }
}
