/*
 * MainActivity hosts one full-screen WebView page and is the native side of its bridge. The page
 * gets a JavaScript interface, and dispatchOperation runs named operations, answering each through
 * respond with the caller's callback number. Picker and save operations park their (op, callback,
 * args) in pendingRequest, launch a system activity, and read it back when the result returns.
 * Events held in pendingEvents, intents held in pendingIntent, and voice-sample baking all wait
 * until the page sends "ready". Static fields are shared by every instance in the process:
 * listeners on engines and exporters, the single worker thread, bakingPaths and launchCount.
 * onCreate attaches this instance to them, and onDestroy detaches it only where a newer instance
 * has not already taken over.
 */
package com.ixrivio.khbros.audiobook;

import kotlin.io.TextStreamsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.TuplesKt;
import kotlin.ResultKt;
import kotlin.text.StringsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.collections.MapsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;
import app.audio.PathProvider;
import app.audio.AppTask;
import app.audio.AudioExporter;
import app.audio.AudioRecorder;
import app.audio.BackPressCallback;
import app.audio.BackgroundTask;
import app.audio.BackgroundTask2;
import app.audio.BackgroundTask3;
import app.audio.BookStore;
import app.audio.DownloadEngine;
import app.audio.DownloadState;
import app.audio.EventDispatchTask;
import app.audio.FileImportTask2;
import app.audio.FileSortComparator;
import app.audio.HelperProcess;
import app.audio.JsBridge;
import app.audio.ResultCallback;
import app.audio.MainThread;
import app.audio.MediaWebClient;
import app.audio.MultiTask;
import app.audio.UriResolveTask;
import app.audio.MessageDispatcher;
import app.audio.ProcessLauncher;
import app.audio.ProjectReleaseTask;
import app.audio.ProjectTask;
import app.audio.SaveClipTask;
import app.audio.ServiceEventHandler;
import app.audio.SetupTask;
import app.audio.SoundSynth;
import app.audio.Storage;
import app.audio.Transforms;
import app.audio.UriTask;
import app.audio.VideoExporter;
import app.audio.VoiceAssetsCopier;
import app.audio.VoiceEngine;
import app.audio.WindowInsetsHandler;
import app.audio.WorkRunnable;

import app.audio2.EpubExporter;
import app.audio2.JsonExtensionsKt;
import app.audio2.BridgeHandler;
import app.audio2.SharedFlags;
import app.audio2.VoiceEngines;
import app.audio2.WindowBarController;

import app.process.RunnableDispatch;

import assets.AssetHelper;


import contracts.PickerContract;

import kotlin.Result.Failure;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Triple;

import kotlin.jvm.functions.Function0;

import kotlin.text.Regex;
import kotlin.jvm.internal.Ref;

import kotlin.sequences.Sequence;

import loader.AssetLoader;

import result.RequestBuilder;

import routes.AssetsPathHandler;
import routes.PathMatcher;

import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;


import kotlin.text.Charsets;

import util.PathEntry;

import view.LegacyBarController;
import view.ModernBarController;
import view.ViewInsets;

import androidx.activity.ComponentActivity;
import androidx.core.content.FileProvider;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * More than one instance can exist over the process's life, for example when the activity is
 * recreated on a configuration change. Each instance stores its own instanceId from the shared
 * launchCount, so onDestroy can tell whether it is the newest instance.
 */
public final class MainActivity extends ComponentActivity {

    /**
     * Paths of voice folders that bakePendingSamples has already handled in this process.
     * HashSet.add returns false for a path already present, and that is how repeats are skipped.
     * The last instance clears the set in onDestroy, unless the activity is only being recreated.
     */
    public static final HashSet bakingPaths;
    /**
     * The file most recently handed out by "playUrl". startCacheCleanup passes its path to the
     * cleanup task.
     */
    public static File lastPlayFile;
    /**
     * Process-wide guard. The BackgroundTask(1, this) thread in onCreate starts once per process,
     * not once per activity instance.
     */
    public static boolean cleanupStarted;
    /**
     * Holds a built-in default. onCreate replaces it with the package versionName when that lookup
     * succeeds, and "appInfo" reports it.
     */
    public static String appVersion;
    /**
     * A single thread, so tasks passed to runOnWorker (book list, load, save, trash, clean,
     * filesExist) run one at a time in the order submitted and never overlap.
     */
    public static final ExecutorService workerExecutor;
    /**
     * Incremented once for each onCreate. An instance whose instanceId still equals it is the most
     * recently created one.
     */
    public static int launchCount;

    /**
     * Per-path use counter filled by registerPathUse. Every access happens inside a block
     * synchronized on the map itself.
     */
    public static final HashMap pathUseCounts = new HashMap<>();
    public WebView webView;
    public FrameLayout frameLayout;
    public boolean ready;
    public DownloadEngine engines;
    /**
     * The one outstanding (op, callback, args) request for a picker, save dialog or permission
     * prompt. A second launch before the first result arrives overwrites it, so only the later
     * caller gets an answer.
     */
    public Triple pendingRequest;
    /**
     * Only the latest intent received before the page was ready is kept. The "ready" operation
     * replays it.
     */
    public Intent pendingIntent;
    public int instanceId;
    /**
     * Set first thing in onDestroy. It is volatile so threads started by this activity see the
     * change without extra locking.
     */
    public volatile boolean destroyed;
    /**
     * Three handlers built with different modes. eventListener goes to both voice engines, the
     * helper process and the three exporters. engineListener goes to the download engine, and
     * stateListener to DownloadState. onDestroy compares each shared slot against these exact
     * objects.
     */
    public final ServiceEventHandler eventListener = new ServiceEventHandler(this, 2);
    public final ServiceEventHandler engineListener = new ServiceEventHandler(this, 1);
    public final ServiceEventHandler stateListener = new ServiceEventHandler(this, 0);
    /**
     * The last font scale applied to the WebView. onConfigurationChanged changes the text zoom
     * only when the scale actually differs.
     */
    public float fontScale = 1.0F;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final WorkRunnable clearKeepAwake = new WorkRunnable(1);
    /**
     * Maps a keep-awake key ("listen" or "xi") to its delayed release runnable on mainHandler. A
     * new "keepAwake" call for the same key cancels the older runnable first.
     */
    public final HashMap keepAwakeTasks = new HashMap<>();
    /**
     * Serialized event messages. The "ready" operation posts each one through EventDispatchTask
     * and then clears the list.
     */
    public final ArrayList pendingEvents = new ArrayList<>();
    public final AudioRecorder voiceRecorder;
    /**
     * These launchers are created in the constructor because androidx needs
     * registerForActivityResult to be called before the activity is started.
     */
    public final RequestBuilder savePerChapter;
    public final RequestBuilder saveDocument;
    public final RequestBuilder notificationPermission;
    public final RequestBuilder microphonePermission;
    public final RequestBuilder openDocument;
    public final RequestBuilder openDocuments;
    /**
     * Maps a playback token to its file. When the map holds more than 200 entries it is emptied
     * before the next insert, so earlier tokens stop resolving.
     */
    public final HashMap playbackFiles;

    /**
     * The three Lazy values run their PathProvider only on the first getValue, and then return the
     * same object every time.
     */
    public final Lazy shareDirProvider;

    public final Lazy inboxDirProvider;

    public final Lazy prefsProvider;

    /**
     * Read by applyTheme. "system" follows the device night mode, "dark" forces dark, and any
     * other string counts as light.
     */
    public String theme;

    public MainActivity() {
        this.prefsProvider = LazyKt.lazy(new PathProvider(this, 3));
        this.playbackFiles = new HashMap<>();
        this.inboxDirProvider = LazyKt.lazy(new PathProvider(this, 1));
        this.shareDirProvider = LazyKt.lazy(new PathProvider(this, 2));
        AudioRecorder recorder = new AudioRecorder();
        // The recorder starts with its level at -160.0 before any recording has run.
        recorder.level = -160.0;
        this.voiceRecorder = recorder;

        // Each launcher pairs a PickerContract mode with a result handler. Both permission
        // launchers use mode 4, but only the microphone one routes its result to a
        // MessageDispatcher.
        this.openDocuments = new RequestBuilder(this.registerForActivityResult(new PickerContract(3), new MessageDispatcher(this, 1)));
        this.openDocument = new RequestBuilder(this.registerForActivityResult(new PickerContract(1), new MessageDispatcher(this, 2)));
        this.saveDocument = new RequestBuilder(this.registerForActivityResult(new PickerContract(0), new MessageDispatcher(this, 3)));
        this.savePerChapter = new RequestBuilder(this.registerForActivityResult(new PickerContract(2), new MessageDispatcher(this, 4)));
        this.notificationPermission = new RequestBuilder(this.registerForActivityResult(new PickerContract(4), new WindowInsetsHandler()));
        this.microphonePermission = new RequestBuilder(this.registerForActivityResult(new PickerContract(4), new MessageDispatcher(this, 0)));

        this.theme = "system";
    }

    /**
     * Counts how often each path is registered. A path with no entry counts as 0, so the first
     * call stores 1 and the third stores 3.
     */
    public static void registerPathUse(File file) {
        HashMap counts = pathUseCounts;
        synchronized (counts) {
            String path = file.getPath();
            Integer count = (Integer) counts.get(file.getPath());
            counts.put(path, (count == null ? Integer.valueOf(0) : count).intValue() + 1);
        }
    }

    static {
        bakingPaths = new HashSet<>();
        appVersion = "1.0.15";
        // The static initializer creates the worker executor once per class load, and every
        // activity instance shares it.
        workerExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Posts a ProjectReleaseTask to the main thread, carrying the success flag, the activity, the
     * output file and a fixed false.
     */
    public static void notifyFileSaved(MainActivity mainActivity, File outFile, boolean success) {
        MainThread.runOnMain(new ProjectReleaseTask(success, mainActivity, outFile, false));
    }

    /**
     * Picks dark or light and applies it to the frame, the WebView background and the system bar
     * icons. frameLayout and webView must already exist, which is why onCreate calls this only
     * after building the views.
     */
    public final void applyTheme() {
        boolean dark;
        if ("system".equals(this.theme)) {
            // In "system" mode the night bits of the current configuration decide.
            // UI_MODE_NIGHT_YES gives dark, and "no" or "undefined" give light.
            if ((this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                dark = true;
            } else {
                dark = false;
            }
        } else {
            dark = "dark".equals(this.theme);
        }

        this.frameLayout.setBackgroundColor(dark ? 0xFF18191D : 0xFFFFFFFF);
        this.webView.setBackgroundColor(dark ? 0xFF111215 : 0xFFF2F3F5);
        Window window = this.getWindow();

        WindowBarController controller;
        // API 30 and later use ModernBarController; older releases use LegacyBarController. The
        // same two setter calls follow either way.
        if (Build.VERSION.SDK_INT >= 30) {
            controller = new ModernBarController(window);
        } else {
            controller = new LegacyBarController(window);
        }

        // Light bar appearance (dark icons) goes with the light background. A dark theme turns it
        // off so the icons stay readable.
        boolean light = !dark;
        controller.setLightStatusBars(light);
        controller.setLightNavigationBars(light);
    }

    /**
     * Stores the request first so the result handler can find it, then opens either the
     * multi-select or the single-select document launcher with the given MIME filters.
     */
    public final void launchPicker(String op, int callback, JSONObject args, String[] mimeTypes, boolean many) {
        this.pendingRequest = new Triple(op, callback, args);
        if (many) {
            this.openDocuments.launch(mimeTypes);
        } else {
            this.openDocument.launch(mimeTypes);
        }
    }

    /**
     * Consumes pendingRequest. If it is already null (no request, or it was consumed earlier), the
     * result is dropped with no reply. The field is cleared before any work, so a later result
     * cannot reuse this callback.
     */
    public final void onPickerResult(List uris) {
        Triple request = this.pendingRequest;
        if (request == null) {
            return;
        }
        String op = (String) request.getFirst();
        int callback = ((Number) request.getSecond()).intValue();
        JSONObject args = (JSONObject) request.getThird();
        this.pendingRequest = null;
        // An empty list means the user cancelled. The caller gets ok false, cancelled true, an
        // empty path and an empty docs array, and no thread starts.
        if (uris.isEmpty()) {
            Pair[] pairs = new Pair[4];
            pairs[0] = new Pair("ok", Boolean.FALSE);
            pairs[1] = new Pair("cancelled", Boolean.TRUE);
            pairs[2] = new Pair("path", "");
            pairs[3] = new Pair("docs", new JSONArray());
            this.respond(callback, JsonExtensionsKt.jsonObjectOf(pairs));
            return;
        }
        // Resolving and copying the picked URIs runs on a new thread, because content reads can
        // block.
        new Thread(new UriResolveTask(uris, this, op, callback, args)).start();
    }

    /**
     * Can be called from any thread. The result is handed to MultiTask in mode 1 on the main
     * thread, so the reply reaches the WebView from the UI thread.
     */
    public final void respond(int callback, Object result) {
        MainThread.runOnMain(new MultiTask(callback, 1, this, result));
    }

    // Compares the content behind the uri with a local file, chunk by chunk.
    public final boolean sameContent(Uri uri, File file) {
        // The size reported by the provider, or -1 when the query throws, returns null or has a
        // null column. -1 disables the early length check below.
        long size = -1L;
        try {
            Cursor cursor = this.getContentResolver().query(uri, new String[]{"_size"}, null, null, null);
            if (cursor != null) {
                long value;
                try (Cursor opened = cursor) {
                    value = opened.moveToFirst() && !opened.isNull(0) ? opened.getLong(0) : -1L;
                }
                size = value;
            }
        } catch (Exception e) {
        }

        // A known size that differs from the local length settles the answer without reading a
        // byte. For example, a reported 5000 against a 4999-byte file returns false.
        if (size >= 0L && size != file.length()) {
            return false;
        }

        InputStream stream;
        try {
            stream = this.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            return false;
        }
        if (stream == null) {
            return false;
        }

        // Both streams close when the block ends. Any read error inside counts as "not the same".
        try (InputStream remote = stream; FileInputStream local = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            byte[] localBuffer = new byte[65536];
            boolean same = true;
            while (same) {
                int count;
                int read;
                // Keeps reading until the 64 KiB block is full or the stream ends. Streams may
                // return fewer bytes than asked, and filling the whole block keeps the two sides
                // aligned at the same offsets.
                for (count = 0; count < 65536; count += read) {
                    read = remote.read(buffer, count, 65536 - count);
                    if (read < 0) {
                        break;
                    }
                }
                int localCount;
                int localRead;
                for (localCount = 0; localCount < 65536; localCount += localRead) {
                    localRead = local.read(localBuffer, localCount, 65536 - localCount);
                    if (localRead < 0) {
                        break;
                    }
                }
                // Equal counts with equal bytes continue to the next block. Both counts at 0 means
                // both streams ended together, and the loop exits with same still true. A count
                // mismatch or a differing byte falls through to set same to false. Example: two
                // 70000-byte inputs compare 65536, then 4464, then 0 bytes, and return true.
                compare: {
                    if (count == localCount) {
                        if (count == 0) {
                            break;
                        }
                        for (int i = 0; i < count; i++) {
                            if (buffer[i] != localBuffer[i]) {
                                break compare;
                            }
                        }
                        continue;
                    }
                }
                same = false;
            }
            return same;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same pattern as launchPicker, but opens the create-document dialog with the suggested file
     * name.
     */
    public final void launchSaveDocument(String op, int callback, JSONObject args, String defaultName) {
        this.pendingRequest = new Triple(op, callback, args);
        this.saveDocument.launch(defaultName);
    }

    /**
     * Serializes the event on the calling thread and posts it with EventDispatchTask in mode 2.
     * The "ready" operation uses the same task to replay pendingEvents.
     */
    public final void sendEvent(JSONObject event) {
        String message = event.toString();
        MainThread.runOnMain(new EventDispatchTask(2, this, message));
    }

    public final void shareFile(File file) {
        // The FileProvider authority is the package name plus ".files". getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured roots.
        Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".files", file);
        Intent share = new Intent("android.intent.action.SEND");
        // The MIME type comes from the provider, with application/octet-stream when it reports
        // none. The read grant lets the receiving app open the content URI.
        String mime = this.getContentResolver().getType(uri);
        if (mime == null) {
            mime = "application/octet-stream";
        }
        share.setType(mime);
        share.putExtra("android.intent.extra.STREAM", uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.startActivity(Intent.createChooser(share, null));
    }

    public final void shareFiles(List files) {
        // Zero or one file uses the single-file path. With an empty list nothing is shared and no
        // chooser opens.
        if (files.size() <= 1) {
            File file = (File) CollectionsKt.firstOrNull(files);
            if (file != null) {
                this.shareFile(file);
            }
            return;
        }

        ArrayList uris = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(files, 10));
        for (File file : (List<File>) files) {
            uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".files", file));
        }

        ArrayList streams = new ArrayList<>(uris);
        // Several files go out as SEND_MULTIPLE with a wildcard type. Every URI is also placed in
        // the ClipData, the first as its base item and the rest added after it, so the read grant
        // flag covers each one.
        Intent share = new Intent("android.intent.action.SEND_MULTIPLE");
        share.setType("*/*");
        share.putParcelableArrayListExtra("android.intent.extra.STREAM", streams);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ClipData data = ClipData.newRawUri(null, (Uri) streams.get(0));
        for (Uri uri : (List<Uri>) CollectionsKt.drop(streams, 1)) {
            data.addItem(new ClipData.Item(uri));
        }

        share.setClipData(data);
        this.startActivity(Intent.createChooser(share, null));
    }

    /**
     * Returns a file another app may be given, or null. A missing file or a directory gives null.
     * Files whose canonical path begins with the cache path or files/books are returned as they
     * are. Paths in the data folder outside files give null. Anything else is copied, overwriting,
     * into the share folder under the same name, and the copy is returned.
     */
    public final File copyToSafeLocation(String path) throws IOException, IllegalAccessException, InvocationTargetException {
        File file = new File(path);
        if (file.exists() && !file.isDirectory()) {
            // Canonical paths resolve symlinks and ".." segments before the prefix tests, so a
            // path written through another route is still judged by where it really points.
            String canonicalPath = file.getCanonicalPath();
            String cachePath = this.getCacheDir().getCanonicalPath();
            if (!StringsKt.startsWith(canonicalPath, cachePath, false)) {
                String booksPath = new File(this.getFilesDir(), "books").getCanonicalPath();
                if (!StringsKt.startsWith(canonicalPath, booksPath, false)) {
                    if (this.isInternalDataPath(canonicalPath)) {
                        return null;
                    }
                    File copy = new File((File) this.shareDirProvider.getValue(), file.getName());
                    FilesKt.copyTo(file, copy, true, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    file = copy;
                }
            }
            return file;
        }
        return null;
    }

    // True for paths inside the app's data folder but outside its files folder.
    private boolean isInternalDataPath(String canonicalPath) throws IOException {
        // Both sides are canonical. The data folder itself matches by equality and its children by
        // prefix plus separator. Example: dataDir/shared_prefs/a.xml gives true, and
        // dataDir/files/a.txt gives false.
        String dataPath = new File(this.getApplicationInfo().dataDir).getCanonicalPath();
        String filesPath = this.getFilesDir().getCanonicalPath();
        boolean inData = canonicalPath.equals(dataPath) || canonicalPath.startsWith(dataPath + File.separator);
        return inData && !canonicalPath.startsWith(filesPath + File.separator);
    }

    /**
     * True only when the studio engine has a model and both the "voice-t3" and "voice-s3"
     * downloads are complete.
     */
    public final boolean voicesReady() {
        if (VoiceEngine.STUDIO.hasModel()) {
            if (this.engines.isComplete("voice-t3")) {
                if (this.engines.isComplete("voice-s3")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a unique folder under the voices directory for a new voice and saves the clip there
     * as sample.wav on a background thread. The callback and onDone are passed to SaveClipTask.
     */
    public final void startVoiceSample(File file, JSONObject cmd, int callback, Function0 onDone) {
        String name = JsonExtensionsKt.getStringOrEmpty(cmd, "name");
        // An empty name becomes "My voice". The slug keeps only lowercase letters and digits,
        // which can include non-Latin letters, so "Anna B." gives "annab".
        String displayName = name.length() == 0 ? "My voice" : name;
        String lower = displayName.toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        int length = lower.length();
        for (int i = 0; i < length; i++) {
            char c = lower.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                builder.append(c);
            }
        }
        String slug = builder.toString();

        String dirName;
        // Folder name: slug cut to 24 characters, or "voice" when nothing is left, then "-" and
        // the epoch seconds modulo 1000000. While that folder exists, an "x" is appended, as in
        // "annab-123456" then "annab-123456x".
        for (dirName = (slug.length() == 0 ? "voice" : StringsKt.take(slug, 24)) + "-"
                + System.currentTimeMillis() / 1000 % 1000000; new File(BookStore.voicesDir(), dirName).exists(); dirName = dirName + "x") {
        }

        File dir = new File(BookStore.voicesDir(), dirName);
        dir.mkdirs();
        File sample = new File(dir, "sample.wav");
        new Thread(new SaveClipTask(file, sample, cmd, dir, this, onDone, callback, displayName)).start();
    }

    /**
     * Queues a "bake" command on the studio engine for each voice folder that has sample.wav and
     * voice.json but no speaker_emb.npy. It returns at once unless voicesReady holds.
     */
    public final void bakePendingSamples() {
        if (!this.voicesReady()) {
            return;
        }
        File[] files = BookStore.voicesDir().listFiles();
        if (files == null) {
            files = new File[0];
        }
        ArrayList bake = new ArrayList<>();
        for (File file : files) {
            if (new File(file, "sample.wav").exists() && new File(file, "voice.json").exists()
                    && !new File(file, "speaker_emb.npy").exists()) {
                bake.add(file);
            }
        }

        samples:
        for (File file : (List<File>) CollectionsKt.sortedWith(bake, new FileSortComparator(5))) {
            String id = "u:" + file.getName();
            VoiceEngine engine = VoiceEngine.STUDIO;
            String bakeId = "bake-" + id;

            JSONObject current = engine.currentCommand;
            // currentCommand may be null. Objects.equals then compares null with the bake id,
            // which is false, and the folder goes on to the queue check.
            if (Objects.equals(current != null ? JsonExtensionsKt.getStringOrEmpty(current, "id") : null, bakeId)) {
                continue;
            }

            for (JSONObject cmd : engine.queue) {
                if (JsonExtensionsKt.getStringOrEmpty(cmd, "id").equals(bakeId)) {
                    continue samples;
                }
            }

            // The path is added to bakingPaths before the attempt limit is checked. A folder that
            // has used up its attempts stays in the set and is not looked at again until the set
            // is cleared.
            if (!bakingPaths.add(file.getPath())) {
                continue;
            }
            File tries = new File(file, ".bake-tries");

            // The attempt count comes from the .bake-tries file. A missing, unreadable or
            // non-numeric file gives a Failure, and that is replaced by 0.
            Object parsed;
            try {
                parsed = Integer.parseInt(StringsKt.trim(FilesKt.readText(tries, Charsets.UTF_8)).toString());
            } catch (Throwable e) {
                parsed = ResultKt.createFailure(e);
            }

            if (parsed instanceof Failure) {
                parsed = 0;
            }

            int count = ((Number) parsed).intValue();
            // At most two attempts per folder, and the count survives restarts because it lives in
            // the file. 0 is written as 1 and queued, 1 is written as 2 and queued, and at 2
            // nothing more is queued. A failed write of the count is ignored and the bake is still
            // queued.
            if (count < 2) {
                ++count;
                try {
                    FilesKt.writeText(tries, String.valueOf(count), Charsets.UTF_8);
                } catch (Throwable e) {
                }

                Pair[] pairs = new Pair[4];
                pairs[0] = new Pair("cmd", "bake");
                pairs[1] = new Pair("id", bakeId);
                pairs[2] = new Pair("audio", new File(file, "sample.wav").getPath());
                pairs[3] = new Pair("dir", file.getPath());
                // The single bake command is queued with a false flag, the same position the synth
                // operation uses when "front" is not set.
                VoiceEngine.STUDIO.enqueue(CollectionsKt.listOf(JsonExtensionsKt.jsonObjectOf(pairs)), false);
            }
        }
    }

    /**
     * Syncs the voice engines with what the download engine reports as installed. It refreshes
     * bundled token files, re-points the fast and studio engines at their model folders, and
     * restarts a process whose model changed.
     */
    public final void refreshEngineConfigs() {
        for (String group : CollectionsKt.listOf(new String[]{"voice-fast-ar-ps", "voice-fast-ar-eg"})) {
            // For each of the two fast Arabic groups that is complete, the bundled asset is
            // compared with the installed tokens.txt and rewritten only when missing or different.
            // Any error, including a missing asset or folder, is ignored for that group.
            if (this.engines.isComplete(group)) {
                File dir = this.engines.fileFor(group);
                if (dir == null) {
                    continue;
                }

                try (InputStream stream = this.getAssets().open("web/tokens/" + group + ".txt")) {
                    byte[] bundled = ByteStreamsKt.readBytes(stream);
                    File existing = new File(dir, "tokens.txt");
                    if (!existing.exists() || !Arrays.equals(FilesKt.readBytes(existing), bundled)) {
                        FilesKt.writeBytes(existing, bundled);
                    }
                } catch (Throwable e) {
                }
            }
        }

        if (this.engines.isUsable("voice-fast")) {
            VoiceEngine fast = VoiceEngine.FAST;
            File fastDir = this.engines.fileFor("voice-fast");
            String fastPath = fastDir.getPath();

            String arPath;
            // The Arabic model path is optional. null means the fast engine runs with its main
            // model only.
            if (this.engines.isUsable("voice-fast-ar")) {
                File arDir = this.engines.fileFor("voice-fast-ar");
                arPath = arDir.getPath();
            } else {
                arPath = null;
            }

            String[] paths = {fastPath, arPath};
            ArrayList present = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                String path = paths[i];
                if (path != null) {
                    present.add(path);
                }
            }
            // The label joins the non-null paths with "|", after each is mapped by Transforms(1,
            // 10). When only the main path exists, the label comes from that one path.
            String joined = CollectionsKt.joinToString(present, "|", "", "", -1, "...", new Transforms(1, 10));
            // Only a real change resets the restart counter and kills a running fast process.
            // Calling this again with the same downloads leaves a running engine alone.
            if (!Objects.equals(fast.modelDir, fastPath) || !Objects.equals(fast.arModelDir, arPath) || !Objects.equals(fast.label, joined)) {
                fast.modelDir = fastPath;
                fast.arModelDir = arPath;
                fast.label = joined;
                fast.restartCount = 0;
                if (fast.process != null) {
                    fast.destroyProcess();
                }
            }
        }

        if (this.engines.isComplete("voice-t3")) {
            if (this.engines.isComplete("voice-s3")) {
                VoiceEngine studio = VoiceEngine.STUDIO;
                File t3Dir = this.engines.fileFor("voice-t3");
                String t3 = t3Dir.getPath();
                File s3Dir = this.engines.fileFor("voice-s3");
                String s3 = s3Dir.getPath();

                // A new (t3, s3) pair resets the studio engine. A running process is destroyed.
                // With no process but commands already queued, a process is started and the next
                // command sent, so queued work does not sit idle.
                if (!Objects.equals(studio.model, new Pair(t3, s3))) {
                    studio.model = new Pair(t3, s3);
                    studio.restartCount = 0;
                    if (studio.process != null) {
                        studio.destroyProcess();
                    } else if (!studio.queue.isEmpty()) {
                        studio.startProcess();
                        studio.sendNext();
                    }
                }

                // Baking waits for the page's "ready". During onCreate ready is still false, so
                // the "ready" operation triggers the first bake instead.
                if (this.ready) {
                    this.bakePendingSamples();
                }
            }
        }
    }

    // With reuse set, an earlier copy in an "m-" folder is returned when its content matches.
    public final File copyUriToInbox(Uri uri, boolean reuse) {
        String name;
        try {
            String displayName = this.queryDisplayName(uri);
            // Characters not allowed in file names (backslash, slash, colon, asterisk, question
            // mark, double quote, angle brackets, pipe) become "_". For example "a/b:c.mp3"
            // becomes "a_b_c.mp3". A failing name lookup returns null.
            Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|]");
            name = pattern.matcher(displayName).replaceAll("_");
        } catch (Exception e) {
            return null;
        }

        File target;
        InputStream stream;
        try {
            // Reuse only looks in inbox folders starting with "m-". A candidate counts when it is
            // a regular file with the same name and sameContent confirms the bytes, and the first
            // match is returned without copying.
            if (reuse) {
                File[] dirs = ((File) this.inboxDirProvider.getValue()).listFiles();
                if (dirs != null) {
                    ArrayList matching = new ArrayList<>();
                    for (File dir : dirs) {
                        if (StringsKt.startsWith(dir.getName(), "m-", false)) {
                            matching.add(dir);
                        }
                    }
                    ArrayList candidates = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(matching, 10));
                    for (File dir : (ArrayList<File>) matching) {
                        candidates.add(new File(dir, name));
                    }
                    for (File candidate : (ArrayList<File>) candidates) {
                        if (candidate.isFile() && this.sameContent(uri, candidate)) {
                            return candidate;
                        }
                    }
                }
            }

            File inboxDir = (File) this.inboxDirProvider.getValue();
            // New folders get the "m-" prefix only in reuse mode, so only those copies can be
            // found by later reuse scans. The rest of the name is the current time in milliseconds
            // written in base 36; for example 1000 ms gives "rs".
            String dirPrefix = reuse ? "m-" : "";
            long now = System.currentTimeMillis();
            String stamp = Long.toString(now, 36);
            File dir = new File(inboxDir, dirPrefix + stamp);
            dir.mkdirs();
            target = new File(dir, name);
            // openInputStream may return null for some providers. That case, and any exception
            // while setting up, returns null without copying.
            stream = this.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            return null;
        }
        if (stream == null) {
            return null;
        }

        // Streams the content into the new file. Any copy error returns null instead of the partly
        // written target.
        try (InputStream input = stream; FileOutputStream output = new FileOutputStream(target)) {
            ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
        } catch (Exception e) {
            return null;
        }
        return target;
    }

    /**
     * Copies a local file into a document URI opened in "w" mode. Returns false when the stream
     * cannot be opened, is null, or any copy step throws, and true once the copy has finished.
     */
    public final boolean writeFileToUri(Uri uri, File outFile) {
        OutputStream stream;
        try {
            stream = this.getContentResolver().openOutputStream(uri, "w");
        } catch (Exception e) {
            return false;
        }
        if (stream == null) {
            return false;
        }

        try (OutputStream output = stream; FileInputStream input = new FileInputStream(outFile)) {
            ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public final void onBackPressed() {
        // Before the page is ready, Back sends the whole task to the background instead of
        // finishing the activity.
        if (!this.ready) {
            this.moveTaskToBack(true);
            return;
        }
        // The page may handle Back itself through window.KBBack. The script yields 1 when that
        // function exists and returns a truthy value, otherwise 0, and BackPressCallback receives
        // the result.
        this.webView.evaluateJavascript("(window.KBBack && window.KBBack()) ? 1 : 0", new BackPressCallback(this));
    }

    @Override
    public final void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Only "system" mode depends on the night-mode bits, so a fixed light or dark theme is not
        // re-applied.
        if ("system".equals(this.theme)) {
            this.applyTheme();
        }

        float scale = c.fontScale;
        if (scale != this.fontScale) {
            this.fontScale = scale;
            // Text zoom is the font scale as a percentage, truncated to int. A scale of 1.5 gives
            // 150 and 2.0 gives 200. onCreate seeds the field, so the first comparison is against
            // the real starting scale.
            this.webView.getSettings().setTextZoom((int) (100 * c.fontScale));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The whole body is wrapped so checked exceptions, such as the IOException from reading
        // engines.json, can be rethrown through sneakyThrow unchanged.
        try {
            String savedTheme = "system";
            super.onCreate(savedInstanceState);
            // Cleared on every create, so a flag left over from an earlier shutdown in this
            // process does not carry into the new instance.
            SharedFlags.shuttingDown = false;

            Object versionName;
            try {
                versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            } catch (Throwable e) {
                versionName = ResultKt.createFailure(e);
            }
            // A failed or null versionName leaves appVersion as it was: the built-in default, or a
            // value an earlier instance stored.
            String version = (String) (versionName instanceof Failure ? null : versionName);
            appVersion = version == null ? appVersion : version;

            BookStore.appContext = this.getApplicationContext();
            // Storage.root is set to the app's native library folder.
            Storage.root = new File(this.getApplicationInfo().nativeLibraryDir);

            Object updateTime;
            try {
                updateTime = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).lastUpdateTime;
            } catch (Throwable e) {
                updateTime = ResultKt.createFailure(e);
            }
            // lastUpdateTime falls back to 0 when the package lookup fails. The voice-asset copier
            // thread receives that value.
            long lastUpdate = ((Number) (updateTime instanceof Failure ? 0L : updateTime)).longValue();
            new Thread(new VoiceAssetsCopier(lastUpdate)).start();

            // Pre-increment: the first instance in a process gets 1 and the next gets 2.
            this.instanceId = ++launchCount;
            // Moves a one-off "lastOut" entry into lasting keys, then removes it. A path ending in
            // ".kbab" or " - Package.zip" becomes "lastProject" if that key is absent. Any other
            // non-empty path becomes a one-element "keepOut" array if that key is absent. An empty
            // value is just removed.
            String lastOut = this.prefs().getString("lastOut", null);
            if (lastOut != null) {
                SharedPreferences.Editor editor = this.prefs().edit().remove("lastOut");
                if (!StringsKt.endsWith(lastOut, ".kbab", false) && !StringsKt.endsWith(lastOut, " - Package.zip", false)) {
                    if (lastOut.length() > 0 && !this.prefs().contains("keepOut")) {
                        List kept = CollectionsKt.listOf(lastOut);
                        editor.putString("keepOut", new JSONArray(kept).toString());
                    }
                } else if (!this.prefs().contains("lastProject")) {
                    editor.putString("lastProject", lastOut);
                }
                editor.apply();
            }

            if (!cleanupStarted) {
                cleanupStarted = true;
                new Thread(new BackgroundTask(1, this)).start();
            }

            DownloadEngine engine = DownloadEngine.instance;
            // The download engine is a process-wide singleton. It is built once from the bundled
            // web/engines.json with its data under files/engines, and later instances reuse it.
            if (engine == null) {
                InputStream stream = this.getAssets().open("web/engines.json");
                InputStreamReader reader = new InputStreamReader(stream, Charsets.UTF_8);
                String json = TextStreamsKt.readText(new BufferedReader(reader, ConstantsKt.DEFAULT_BUFFER_SIZE));
                reader.close();
                engine = new DownloadEngine(new File(this.getFilesDir(), "engines"), json);
                DownloadEngine.instance = engine;
            }
            this.engines = engine;
            engine.listener = this.engineListener;

            ServiceEventHandler listener = this.eventListener;
            // These shared slots now point at this instance's handler, replacing whatever an older
            // instance set. onDestroy undoes an assignment only if it is still this handler.
            VoiceEngine.STUDIO.listener = listener;
            VoiceEngine.FAST.listener = listener;
            HelperProcess.eventSink = listener;
            AudioExporter.listener = listener;
            EpubExporter.listener = listener;
            VideoExporter.listener = listener;

            ServiceEventHandler stateHandler = this.stateListener;
            DownloadState.listener = stateHandler;
            // The state handler is invoked at once with whether any download is active, so the new
            // instance starts in step with work already under way.
            stateHandler.invoke(!DownloadState.active.isEmpty());
            this.fontScale = this.getResources().getConfiguration().fontScale;
            // Runs after the engine field is set, because refreshEngineConfigs reads it. ready is
            // still false here, so no baking starts yet.
            this.refreshEngineConfigs();

            ArrayList routes = new ArrayList<>();
            AssetsPathHandler assetsHandler = new AssetsPathHandler();
            AssetHelper helper = new AssetHelper();
            helper.context = this;
            assetsHandler.helper = helper;
            // One route: requests whose path starts with "/assets/" go to the asset handler backed
            // by this activity's context. The WebView client receives the loader built from these
            // matchers.
            routes.add(new PathEntry("/assets/", assetsHandler));
            ArrayList matchers = new ArrayList<>();
            for (PathEntry entry : (ArrayList<PathEntry>) routes) {
                String path = (String) entry.first;
                AssetsPathHandler handler = (AssetsPathHandler) entry.second;
                matchers.add(new PathMatcher(path, handler));
            }
            AssetLoader loader = new AssetLoader(14, matchers);

            this.webView = new WebView(this);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.getSettings().setAllowFileAccess(false);
            this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            this.webView.addJavascriptInterface(new JsBridge(this), "KTAndroid");
            this.webView.setWebViewClient(new MediaWebClient(this, loader));
            FrameLayout layout = this.frameLayout = new FrameLayout(this);
            layout.addView(this.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ViewInsets.setInsetsListener(this.frameLayout, new WindowInsetsHandler());
            this.setContentView(this.frameLayout);

            // The theme is read from the stored "prefs" JSON. A missing key or unparsable JSON
            // leaves "system".
            try {
                String stored = this.prefs().getString("prefs", "{}");
                savedTheme = new JSONObject(stored).optString("theme", "system");
            } catch (Exception e) {
            }
            this.theme = savedTheme;
            this.applyTheme();
            // Loads the page through the "/assets/" route set up above.
            this.webView.loadUrl("https://appassets.androidplatform.net/assets/web/index.html");
            // Only a fresh launch that did not come from the recents list passes its intent on. A
            // recreated activity, or a launch from history, would otherwise re-import old content.
            // Since ready is false at this point, handleIntent just parks the intent.
            if (savedInstanceState == null && (this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                this.handleIntent(this.getIntent());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onDestroy() {
        // Set before anything is torn down, so work still running can see the activity is going
        // away.
        this.destroyed = true;
        // A newer instance may already own this slot. It is cleared only when it still holds this
        // instance's handler, and the same rule applies to every listener below.
        if (DownloadState.listener == this.stateListener) {
            DownloadState.listener = null;
        }

        DownloadEngine engine = this.engines;
        if (engine.listener == this.engineListener) {
            engine.listener = null;
        }

        ServiceEventHandler listener = this.eventListener;
        if (VoiceEngine.STUDIO.listener == listener) {
            VoiceEngine.STUDIO.listener = null;
        }

        if (VoiceEngine.FAST.listener == listener) {
            VoiceEngine.FAST.listener = null;
        }

        if (HelperProcess.eventSink == listener) {
            HelperProcess.eventSink = null;
        }

        if (AudioExporter.listener == listener) {
            AudioExporter.listener = null;
        }

        if (EpubExporter.listener == listener) {
            EpubExporter.listener = null;
        }

        if (VideoExporter.listener == listener) {
            VideoExporter.listener = null;
        }

        // Pending keep-awake releases are cancelled, not run, so their release work never runs
        // after destruction.
        this.mainHandler.removeCallbacks(this.clearKeepAwake);
        for (Runnable runnable : (Iterable<Runnable>) this.keepAwakeTasks.values()) {
            this.mainHandler.removeCallbacks(runnable);
        }
        this.keepAwakeTasks.clear();

        // WebView teardown order: stop loading, drop the "KTAndroid" interface, detach from the
        // layout, then destroy. Errors here are ignored so the rest of onDestroy still runs.
        try {
            this.webView.stopLoading();
            this.webView.removeJavascriptInterface("KTAndroid");
            this.frameLayout.removeView(this.webView);
            this.webView.destroy();
        } catch (Exception e) {
        }

        // Only the newest instance releases shared work. An older instance destroyed after a newer
        // one was created must not stop the new one's jobs.
        boolean lastInstance = this.instanceId == launchCount;

        // The "listen" and "xi" service jobs are dequeued whenever the newest instance goes, even
        // during a configuration change.
        if (lastInstance) {
            DownloadService.jobs.dequeue("listen");
            DownloadService.jobs.dequeue("xi");
        }

        // Background work stops and the bake set clears only when the newest instance is really
        // leaving, not being recreated.
        if (lastInstance && !this.isChangingConfigurations()) {
            MainThread.runOnMain(AppTask.STOP_BACKGROUND_WORK);
            bakingPaths.clear();
        }

        // A recording still in progress is stopped, and its file is deleted rather than kept.
        File recording = this.voiceRecorder.stopRecording();
        if (recording != null) {
            recording.delete();
        }

        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent);
    }

    /**
     * Reads the provider's _display_name column. If the query fails or gives nothing, it falls
     * back to the URI's last path segment, and then to "file".
     */
    public final String queryDisplayName(Uri uri) {
        String name = null;
        try {
            Cursor cursor = this.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                String value;
                try (Cursor opened = cursor) {
                    value = opened.moveToFirst() ? opened.getString(0) : null;
                }
                name = value;
            }
        } catch (Exception e) {
        }
        if (name == null) {
            name = uri.getLastPathSegment();
            if (name == null) {
                name = "file";
            }
        }
        return name;
    }

    /**
     * Acts only on files whose canonical path lies strictly inside the inbox folder (prefix plus
     * separator); anything else returns with no change. After deleting the file, its folder is
     * removed too when it is now empty. Example: inbox/abc/x.mp3 is deleted, and inbox/abc goes
     * with it if nothing else remains.
     */
    public final void deleteInboxFile(File file) {
        try {
            String path = file.getCanonicalPath();
            if (!StringsKt.startsWith(path, ((File) this.inboxDirProvider.getValue()).getCanonicalPath() + File.separator, false)) {
                return;
            }
            file.delete();
            File parent = file.getParentFile();
            if (parent != null) {
                File[] children = parent.listFiles();
                // A null listing (unreadable) or a non-empty one keeps the folder.
                if (children == null || children.length != 0) {
                    parent = null;
                }

                if (parent != null) {
                    parent.delete();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // The picked copy in the inbox has been used (a voice made from it): it is deleted.
    public final void onVoiceSampleMade(File file) {
        this.deleteInboxFile(file);
    }

    // The source is now kept in the book's original folder: its inbox copy is deleted.
    public final void onOriginalSaved(File source) {
        this.deleteInboxFile(source);
    }

    /**
     * The preferences object comes from PathProvider mode 3 on first use and is cached by the
     * Lazy.
     */
    public final SharedPreferences prefs() {
        return (SharedPreferences) this.prefsProvider.getValue();
    }

    /**
     * Runs one named operation from the page and answers through respond with the given callback
     * number. The switch selects on op.hashCode() and each case rechecks equals, because different
     * strings can share a hash; a mismatch breaks out to the "unknown op" reply. Some branches
     * answer later from a thread, a picker or the worker. Exceptions are rethrown unchanged
     * through sneakyThrow, so a failing operation sends no reply of its own.
     */
    public final void dispatchOperation(String op, int callback, JSONObject args) {
        try {
            int hash = op.hashCode();
            switch (hash) {
                // These operations are only acknowledged, with no other effect.
                case -2136087885:
                    if (!op.equals("phoneShareStop")) {
                        break;
                    }
                    this.respond(callback, okResponse());
                    return;
                case -2040890346:
                    if (!op.equals("bookReveal")) {
                        break;
                    }
                    this.respond(callback, okResponse());
                    return;
                case -2003321147: {
                    if (!op.equals("voiceRecordStop")) {
                        break;
                    }
                    // With no active recording the reply is ok false. A "discard" flag deletes the
                    // file. Otherwise a copy of args tagged source "recording" starts a new voice
                    // sample, with a SetupTask on the recording as the completion action.
                    File recording = this.voiceRecorder.stopRecording();
                    if (recording == null) {
                        this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", Boolean.FALSE)));
                        return;
                    }
                    if (JsonExtensionsKt.getBoolean(args, "discard")) {
                        recording.delete();
                        this.respond(callback, okResponse());
                        return;
                    }
                    JSONObject cmd = new JSONObject(args.toString()).put("source", "recording");
                    this.startVoiceSample(recording, cmd, callback, new SetupTask(0, recording));
                    return;
                }
                case -1980318431:
                    if (!op.equals("voiceRecordLevel")) {
                        break;
                    }
                    this.respond(callback, this.voiceRecorder.getStatus());
                    return;
                case -1973426689: {
                    if (!op.equals("voiceRecordStart")) {
                        break;
                    }
                    // The request is stored under op "mic" before the RECORD_AUDIO prompt, so the
                    // microphone launcher's handler can tell it apart from picker requests sharing
                    // the same field.
                    this.pendingRequest = new Triple("mic", callback, args);
                    this.microphonePermission.launch("android.permission.RECORD_AUDIO");
                    return;
                }
                case -1835547414: {
                    if (!op.equals("engineDownload")) {
                        break;
                    }
                    // On API 33 and later, notification permission is requested at most once per
                    // install. The "askedNotes" flag is saved before the prompt is posted, and
                    // only if the permission is not already granted.
                    if (Build.VERSION.SDK_INT >= 33 && !this.prefs().getBoolean("askedNotes", false)
                            && this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        this.prefs().edit().putBoolean("askedNotes", true).apply();
                        MainThread.runOnMain(new PathProvider(this, 0));
                    }
                    String group = JsonExtensionsKt.getStringOrEmpty(args, "group");
                    // An empty or missing group downloads the default "voice" group.
                    this.engines.enqueue(group.length() != 0 ? group : "voice");
                    this.respond(callback, okResponse());
                    return;
                }
                case -1835378927: {
                    if (!op.equals("phoneShare")) {
                        break;
                    }
                    File shared = this.copyToSafeLocation(JsonExtensionsKt.getStringOrEmpty(args, "path"));
                    if (shared == null) {
                        // "reason":"file" tells the page that no shareable copy could be made,
                        // because the path was missing, a directory, or inside private app data.
                        this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", Boolean.FALSE), TuplesKt.to("reason", "file")));
                        return;
                    }
                    this.shareFile(shared);
                    Pair[] pairs = new Pair[3];
                    pairs[0] = TuplesKt.to("ok", Boolean.TRUE);
                    pairs[1] = TuplesKt.to("shared", Boolean.TRUE);
                    pairs[2] = TuplesKt.to("name", shared.getName());
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(pairs));
                    return;
                }
                case -1812738483:
                    if (!op.equals("soundList")) {
                        break;
                    }
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(
                            TuplesKt.to("music", JsonExtensionsKt.toJsonArray(SoundSynth.getMoods())),
                            TuplesKt.to("ambience", JsonExtensionsKt.toJsonArray(SoundSynth.getNatureSounds())),
                            TuplesKt.to("effects", JsonExtensionsKt.toJsonArray(SoundSynth.getEventSounds()))));
                    return;
                case -1812626988:
                    if (!op.equals("soundPath")) {
                        break;
                    }
                    // The thread-based operations here and below (soundPath, videoStill,
                    // videoThumbs, keepSource, importLink) leave the reply to their
                    // BackgroundTask2 mode.
                    new Thread(new BackgroundTask2(args, this, callback, 1)).start();
                    return;
                case -1775187712: {
                    if (!op.equals("keepAwake")) {
                        break;
                    }
                    String key = JsonExtensionsKt.getStringOrEmpty(args, "key");
                    // Only "listen" and "xi" are managed; other keys just get ok. Any release
                    // pending for the key is cancelled first, so switching on within 20 seconds of
                    // switching off keeps the service job running.
                    if (key.equals("listen") || key.equals("xi")) {
                        Runnable pending = (Runnable) this.keepAwakeTasks.remove(key);
                        if (pending != null) {
                            this.mainHandler.removeCallbacks(pending);
                        }
                        if (JsonExtensionsKt.getBoolean(args, "on")) {
                            DownloadService.jobs.enqueue(this.getApplicationContext(), key);
                        } else {
                            BackgroundTask3 release = new BackgroundTask3(this, key);
                            this.keepAwakeTasks.put(key, release);
                            // Switching off is delayed by 20000 ms through BackgroundTask3, and
                            // the runnable is stored so a later call or onDestroy can cancel it.
                            this.mainHandler.postDelayed(release, 20000L);
                        }
                    }
                    this.respond(callback, okResponse());
                    return;
                }
                case -1708758017:
                    if (!op.equals("chooseAudio")) {
                        break;
                    }
                    this.launchPicker(op, callback, args, new String[]{"audio/*", "video/*"}, false);
                    return;
                case -1698152435:
                    if (!op.equals("chooseMedia")) {
                        break;
                    }
                    this.launchPicker(op, callback, args, new String[]{"image/*", "video/*"}, false);
                    return;
                case -1628933651:
                    if (!op.equals("videoStill")) {
                        break;
                    }
                    new Thread(new BackgroundTask2(this, callback, args, 4)).start();
                    return;
                case -1620397376: {
                    if (!op.equals("filesExist")) {
                        break;
                    }
                    // "book" is null when the key is absent but an empty string when present and
                    // empty, and the worker task receives that difference.
                    String book = args.has("book") ? JsonExtensionsKt.getStringOrEmpty(args, "book") : null;
                    List files = JsonExtensionsKt.getStringList(args, "files");
                    this.runOnWorker(callback, new EventDispatchTask(1, files, book));
                    return;
                }
                case -1603842447:
                    if (!op.equals("engines")) {
                        break;
                    }
                    this.respond(callback, this.engines.status());
                    return;
                case -1417858224: {
                    if (!op.equals("textJob")) {
                        break;
                    }
                    JSONObject jobArg = args.optJSONObject("job");
                    // Works on a copy of the job, so the caller's args are never changed.
                    JSONObject job = new JSONObject((jobArg == null ? new JSONObject() : jobArg).toString());
                    String cmd = JsonExtensionsKt.getStringOrEmpty(job, "cmd");
                    // Maps cmd to its engine group: listen to listen, translate to translate, chat
                    // to write, tashkeel to tashkeel. Any other cmd gets an empty group and the
                    // "engine" failure.
                    String group = (String) MapsKt.mapOf(TuplesKt.to("listen", "listen"), TuplesKt.to("translate", "translate"), TuplesKt.to("chat", "write"), TuplesKt.to("tashkeel", "tashkeel")).get(cmd);
                    if (group == null) {
                        group = "";
                    }
                    File modelDir = this.engines.fileFor(group);
                    if (group.length() != 0) {
                        if (this.engines.isComplete(group) && modelDir != null) {
                            // A tashkeel job receives its model folder as "dir"; other jobs
                            // receive it as "model". Example: cmd "chat" with "write" complete
                            // puts that folder under "model".
                            if ("tashkeel".equals(cmd)) {
                                job.put("dir", modelDir.getPath());
                            } else {
                                job.put("model", modelDir.getPath());
                            }
                            // A book plus file pair is replaced by one absolute "wav" path in the
                            // book's audio folder, so the helper process needs no knowledge of the
                            // book layout.
                            if (JsonExtensionsKt.getStringOrEmpty(job, "book").length() > 0 && JsonExtensionsKt.getStringOrEmpty(job, "file").length() > 0) {
                                File audioDir = new File(BookStore.bookDir(JsonExtensionsKt.getStringOrEmpty(job, "book")), "audio");
                                job.put("wav", new File(audioDir, JsonExtensionsKt.getStringOrEmpty(job, "file")).getPath());
                                job.remove("book");
                                job.remove("file");
                            }
                            HelperProcess.enqueue(job, JsonExtensionsKt.getBoolean(args, "front"));
                            this.respond(callback, okResponse());
                            return;
                        }
                    }
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", Boolean.FALSE), TuplesKt.to("reason", "engine"), TuplesKt.to("group", group)));
                    return;
                }
                case -1291347955: {
                    if (!op.equals("previewPath")) {
                        break;
                    }
                    Pair[] pairs = new Pair[1];
                    File previews = new File(BookStore.supportDir(), "previews");
                    previews.mkdirs();
                    // The file name is built from id (colons become dashes), lang and style.
                    // Example: id "u:anna", lang "en", style "calm" gives
                    // previews/u-anna-en-calm.wav. Only the path is returned; nothing is written.
                    String fileName = StringsKt.replace(JsonExtensionsKt.getStringOrEmpty(args, "id"), ":", "-", false) + "-"
                            + JsonExtensionsKt.getStringOrEmpty(args, "lang") + "-" + JsonExtensionsKt.getStringOrEmpty(args, "style") + ".wav";
                    pairs[0] = TuplesKt.to("path", new File(previews, fileName).getPath());
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(pairs));
                    return;
                }
                case -1289153612:
                    if (!op.equals("export")) {
                        break;
                    }
                    // Per-chapter export opens the mode-2 picker with no suggested name. A
                    // single-file export suggests the sanitized name plus "." and the requested
                    // format.
                    if (JsonExtensionsKt.getBoolean(args, "perChapter")) {
                        this.pendingRequest = new Triple(op, callback, args);
                        this.savePerChapter.launch(null);
                        return;
                    }
                    this.launchSaveDocument(op, callback, args, JsonExtensionsKt.sanitizeFileName(JsonExtensionsKt.getStringOrEmpty(args, "name")) + "." + JsonExtensionsKt.getStringOrEmpty(args, "format"));
                    return;
                case -1288292730: {
                    if (!op.equals("prefsGet")) {
                        break;
                    }
                    // Returns the stored JSON text as a string, unparsed, with "{}" when nothing
                    // has been saved.
                    String stored = this.prefs().getString("prefs", "{}");
                    this.respond(callback, stored);
                    return;
                }
                case -1288281198: {
                    if (!op.equals("prefsSet")) {
                        break;
                    }
                    // The whole args object replaces the stored prefs. The theme is re-applied
                    // only when it changes, and a missing "theme" counts as "system".
                    this.prefs().edit().putString("prefs", args.toString()).apply();
                    String newTheme = args.optString("theme", "system");
                    if (!Objects.equals(newTheme, this.theme)) {
                        this.theme = newTheme;
                        this.applyTheme();
                    }
                    this.respond(callback, okResponse());
                    return;
                }
                case -1103821781:
                    if (!op.equals("voiceAddFile")) {
                        break;
                    }
                    this.launchPicker(op, callback, args, new String[]{"audio/*", "video/*"}, false);
                    return;
                case -1019274000:
                    if (!op.equals("voiceList")) {
                        break;
                    }
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("voices", BookStore.listVoices())));
                    return;
                case -940003069:
                    if (!op.equals("projectOpen")) {
                        break;
                    }
                    this.launchPicker(op, callback, args, new String[]{"*/*"}, false);
                    return;
                case -939897802:
                    if (!op.equals("projectSave")) {
                        break;
                    }
                    // The ".kbab", " - Package.zip" and ".mp4" suffixes set here are the same
                    // endings onCreate checks when sorting a leftover "lastOut" path.
                    this.launchSaveDocument(op, callback, args, JsonExtensionsKt.sanitizeFileName(JsonExtensionsKt.getStringOrEmpty(args, "name")).concat(".kbab"));
                    return;
                case -934352947: {
                    if (!op.equals("reveal")) {
                        break;
                    }
                    String path = JsonExtensionsKt.getStringOrEmpty(args, "path");
                    File target = new File(path);
                    reveal: {
                        // A directory strictly inside the share folder is shared as its non-hidden
                        // regular files, sorted by FileSortComparator(1). An unreadable listing
                        // shares nothing. Any other path goes through copyToSafeLocation and is
                        // shared on its own if a copy comes back. The reply is ok in every case.
                        if (target.isDirectory()) {
                            String canonicalPath = target.getCanonicalPath();
                            if (StringsKt.startsWith(canonicalPath, ((File) this.shareDirProvider.getValue()).getCanonicalPath() + File.separator, false)) {
                                List files = null;
                                File[] children = target.listFiles();
                                if (children != null) {
                                    ArrayList visible = new ArrayList<>();
                                    for (File child : children) {
                                        if (child.isFile()) {
                                            if (!StringsKt.startsWith(child.getName(), ".", false)) {
                                                visible.add(child);
                                            }
                                        }
                                    }
                                    files = CollectionsKt.sortedWith(visible, new FileSortComparator(1));
                                }
                                this.shareFiles(files == null ? EmptyList.INSTANCE : files);
                                break reveal;
                            }
                        }
                        File copy = this.copyToSafeLocation(JsonExtensionsKt.getStringOrEmpty(args, "path"));
                        if (copy != null) {
                            this.shareFile(copy);
                        }
                    }
                    this.respond(callback, okResponse());
                    return;
                }
                case -794273169: {
                    if (!op.equals("appInfo")) {
                        break;
                    }
                    Pair platform = TuplesKt.to("platform", "android");
                    Pair version = TuplesKt.to("version", appVersion);
                    Pair appleSilicon = TuplesKt.to("appleSilicon", Boolean.FALSE);
                    Pair threads = TuplesKt.to("threads", ((Number) ProcessLauncher.threadCount.getValue()).intValue());
                    Pair booksDir = TuplesKt.to("booksDir", BookStore.booksRoot().getPath());
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(platform, version, appleSilicon, threads, booksDir,
                            TuplesKt.to("enginesDir", this.engines.getDirectory().getPath())));
                    return;
                }
                case -505960894:
                    if (!op.equals("copyText")) {
                        break;
                    }
                    // Handled on the main thread by MultiTask in mode 0, which also receives the
                    // callback, instead of replying here.
                    MainThread.runOnMain(new MultiTask(callback, 0, this, args));
                    return;
                case -504883868: {
                    if (!op.equals("openLink")) {
                        break;
                    }
                    Uri uri = Uri.parse(JsonExtensionsKt.getStringOrEmpty(args, "url"));
                    // Only https URLs open a viewer. Other schemes are ignored, but the page still
                    // gets ok.
                    if ("https".equals(uri.getScheme())) {
                        this.startActivity(new Intent("android.intent.action.VIEW", uri));
                    }
                    this.respond(callback, okResponse());
                    return;
                }
                case -502717059: {
                    if (!op.equals("voiceDelete")) {
                        break;
                    }
                    File voiceDir = null;
                    // Only ids starting with "u:" are resolved. Other ids, or ones that do not
                    // resolve, give ok false without touching the disk.
                    if (StringsKt.startsWith(JsonExtensionsKt.getStringOrEmpty(args, "id"), "u:", false)) {
                        voiceDir = BookStore.resolveVoiceDir(JsonExtensionsKt.getStringOrEmpty(args, "id"));
                    }
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", voiceDir != null ? FilesKt.deleteRecursively(voiceDir) : false)));
                    return;
                }
                case -493582949: {
                    if (!op.equals("playUrl")) {
                        break;
                    }
                    String path = JsonExtensionsKt.getStringOrEmpty(args, "path");
                    File media = new File(path);
                    if (!media.exists()) {
                        this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", Boolean.FALSE)));
                        return;
                    }
                    long nanoTime = System.nanoTime();
                    // The token is the nanosecond clock in base 36. The returned URL carries it,
                    // and playbackFiles maps it back to the file.
                    String token = Long.toString(nanoTime, 36);
                    HashMap files = this.playbackFiles;
                    // When the table holds more than 200 tokens it is emptied, not pruned, before
                    // the new token is stored.
                    if (files.size() > 200) {
                        files.clear();
                    }
                    files.put(token, media);
                    lastPlayFile = media;
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", Boolean.TRUE),
                            TuplesKt.to("url", "https://appassets.androidplatform.net/__play?t=".concat(token))));
                    return;
                }
                case -465921516: {
                    if (!op.equals("voiceEngine")) {
                        break;
                    }
                    Pair state = TuplesKt.to("state", VoiceEngines.studio().getState());
                    VoiceEngine studio = VoiceEngines.studio();
                    // Pending counts queued commands plus one for a command in progress, summed
                    // over both engines. Example: studio has 3 queued plus one running, fast is
                    // idle, so the count is 4.
                    int studioPending = studio.queue.size() + (studio.currentCommand == null ? 0 : 1);
                    VoiceEngine fast = VoiceEngines.fast();
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(state,
                            TuplesKt.to("pending", fast.queue.size() + (fast.currentCommand == null ? 0 : 1) + studioPending),
                            TuplesKt.to("configured", VoiceEngines.studio().hasModel()),
                            TuplesKt.to("fast", VoiceEngines.fast().hasModel())));
                    return;
                }
                case -208553133:
                    if (!op.equals("importDoc")) {
                        break;
                    }
                    this.launchPicker(op, callback, args, new String[]{"*/*"}, true);
                    return;
                case -113041907:
                    if (!op.equals("locateSource")) {
                        break;
                    }
                    this.launchPicker(op, callback, args, new String[]{"*/*"}, false);
                    return;
                case -101853424: {
                    if (!op.equals("voiceRename")) {
                        break;
                    }
                    File voiceDir = null;
                    if (StringsKt.startsWith(JsonExtensionsKt.getStringOrEmpty(args, "id"), "u:", false)) {
                        voiceDir = BookStore.resolveVoiceDir(JsonExtensionsKt.getStringOrEmpty(args, "id"));
                    }
                    if (voiceDir == null) {
                        this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", Boolean.FALSE)));
                        return;
                    }
                    File meta = new File(voiceDir, "voice.json");
                    JSONObject voice;
                    // A missing or unparsable voice.json starts from an empty object. The same
                    // name is stored under both "en" and "ar", gender changes only when sent, and
                    // the file is rewritten with an indent of 2.
                    try {
                        voice = new JSONObject(FilesKt.readText(meta, Charsets.UTF_8));
                    } catch (Exception e) {
                        voice = new JSONObject();
                    }
                    voice.put("name", JsonExtensionsKt.jsonObjectOf(TuplesKt.to("en", JsonExtensionsKt.getStringOrEmpty(args, "name")),
                            TuplesKt.to("ar", JsonExtensionsKt.getStringOrEmpty(args, "name"))));
                    if (args.has("gender")) {
                        voice.put("gender", JsonExtensionsKt.getStringOrEmpty(args, "gender"));
                    }
                    FilesKt.writeText(meta, voice.toString(2), Charsets.UTF_8);
                    this.respond(callback, okResponse());
                    return;
                }
                case 11567853:
                    if (!op.equals("projectPackage")) {
                        break;
                    }
                    this.launchSaveDocument(op, callback, args, JsonExtensionsKt.sanitizeFileName(JsonExtensionsKt.getStringOrEmpty(args, "name")).concat(" - Package.zip"));
                    return;
                case 108386723: {
                    if (!op.equals("ready")) {
                        break;
                    }
                    // ready is set first, so handleIntent below processes the parked intent
                    // instead of parking it again. Events queued before now are posted in order,
                    // and the list is emptied.
                    this.ready = true;
                    for (String message : (ArrayList<String>) this.pendingEvents) {
                        MainThread.runOnMain(new EventDispatchTask(2, this, message));
                    }
                    this.pendingEvents.clear();
                    this.respond(callback, okResponse());
                    Intent intent = this.pendingIntent;
                    if (intent != null) {
                        this.pendingIntent = null;
                        this.handleIntent(intent);
                    }
                    this.bakePendingSamples();
                    return;
                }
                case 109919036: {
                    if (!op.equals("synth")) {
                        break;
                    }
                    Iterable jobs = JsonExtensionsKt.getObjectList(args, "jobs");
                    ArrayList commands = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(jobs, 10));
                    for (JSONObject job : (Iterable<JSONObject>) jobs) {
                        // Each job is copied. A "voice" id is replaced by its folder path, or by
                        // "" when empty or unresolved. A book plus file pair becomes an absolute
                        // "out" path, and cmd is forced to "synth".
                        JSONObject cmd = new JSONObject(job.toString());
                        if (cmd.has("voice")) {
                            String voice = JsonExtensionsKt.getStringOrEmpty(cmd, "voice");
                            String voicePath;
                            if (voice.length() != 0) {
                                File voiceDir = BookStore.resolveVoiceDir(voice);
                                if (voiceDir != null) {
                                    voicePath = voiceDir.getPath();
                                } else {
                                    voicePath = null;
                                }
                                if (voicePath == null) {
                                    voicePath = "";
                                }
                            } else {
                                voicePath = "";
                            }
                            cmd.put("voice", voicePath);
                        }
                        if (JsonExtensionsKt.getStringOrEmpty(cmd, "book").length() > 0 && JsonExtensionsKt.getStringOrEmpty(cmd, "file").length() > 0) {
                            File audioDir = new File(BookStore.bookDir(JsonExtensionsKt.getStringOrEmpty(cmd, "book")), "audio");
                            cmd.put("out", new File(audioDir, JsonExtensionsKt.getStringOrEmpty(cmd, "file")).getPath());
                            cmd.remove("book");
                            cmd.remove("file");
                        }
                        cmd.put("cmd", "synth");
                        commands.add(cmd);
                    }
                    ArrayList fastJobs = new ArrayList<>();
                    ArrayList studioJobs = new ArrayList<>();
                    for (Object command : commands) {
                        // A job goes to the fast engine only when it asks for "fast" and that
                        // engine has a model. Everything else, including fast requests with no
                        // fast model, falls back to the studio engine.
                        if ("fast".equals(JsonExtensionsKt.getStringOrEmpty((JSONObject) command, "engine"))) {
                            if (VoiceEngines.fast().hasModel()) {
                                fastJobs.add(command);
                                continue;
                            }
                        }
                        studioJobs.add(command);
                    }
                    // If any job needs the studio engine and it has no model, the call fails with
                    // reason "engine" and nothing is queued, not even the fast jobs.
                    if (!studioJobs.isEmpty()) {
                        if (!VoiceEngines.studio().hasModel()) {
                            this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", Boolean.FALSE), TuplesKt.to("reason", "engine")));
                            return;
                        }
                    }
                    if (!fastJobs.isEmpty()) {
                        VoiceEngines.fast().enqueue(fastJobs, JsonExtensionsKt.getBoolean(args, "front"));
                    }
                    if (!studioJobs.isEmpty()) {
                        VoiceEngines.studio().enqueue(studioJobs, JsonExtensionsKt.getBoolean(args, "front"));
                    }
                    // "queued" counts every converted job across both engines.
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", Boolean.TRUE), TuplesKt.to("queued", commands.size())));
                    return;
                }
                case 166756945:
                    if (!op.equals("licence")) {
                        break;
                    }
                    BridgeHandler.dispatch(this.getApplicationContext(), args, new ResultCallback(this, callback));
                    return;
                case 188151411: {
                    if (!op.equals("audioSave")) {
                        break;
                    }
                    String book = JsonExtensionsKt.getStringOrEmpty(args, "book");
                    String fileName = JsonExtensionsKt.getStringOrEmpty(args, "file");
                    String path = JsonExtensionsKt.getStringOrEmpty(args, "path");
                    File target = null;
                    // The first target form is a book's audio file. The file name may not contain
                    // "/" or "..", the book may not contain "/", and the book must not be marked
                    // for deletion.
                    if (book.length() > 0 && fileName.length() > 0 && !StringsKt.contains(fileName, '/', false) && !StringsKt.contains(fileName, "..", false)
                            && !StringsKt.contains(book, '/', false)) {
                        if (!BookStore.isPendingDelete(book)) {
                            File audioDir = new File(BookStore.bookDir(book), "audio");
                            target = new File(audioDir, fileName);
                        }
                    } else if (path.length() > 0 && !StringsKt.contains(path, "..", false)) {
                        String canonicalPath = new File(path).getCanonicalPath();
                        File previews = new File(BookStore.supportDir(), "previews");
                        previews.mkdirs();
                        if (StringsKt.startsWith(canonicalPath, previews.getCanonicalPath() + File.separator, false)) {
                            target = new File(path);
                        }
                    }
                    byte[] data;
                    try {
                        // Bad Base64 decodes to an empty array, and the later empty-data check
                        // turns that into ok false.
                        data = Base64.decode(JsonExtensionsKt.getStringOrEmpty(args, "b64"), Base64.DEFAULT);
                    } catch (Exception e) {
                        data = new byte[0];
                    }
                    if (target != null) {
                        if (data.length != 0) {
                            boolean saved;
                            try {
                                File parent = target.getParentFile();
                                if (parent != null) {
                                    parent.mkdirs();
                                }
                                FilesKt.writeBytes(target, data);
                                saved = true;
                            } catch (Exception e) {
                                saved = false;
                            }
                            // After a successful write the reply includes the path written. A
                            // failed write still returns that path, with ok false.
                            this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", saved), TuplesKt.to("path", target.getPath())));
                            return;
                        }
                    }
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", Boolean.FALSE)));
                    return;
                }
                case 373946582: {
                    if (!op.equals("synthCancel")) {
                        break;
                    }
                    List ids = null;
                    // ids stays null when "ids" is absent or not an array, and both engines'
                    // cancel receives that null.
                    if (args.optJSONArray("ids") != null) {
                        ids = JsonExtensionsKt.getStringList(args, "ids");
                    }
                    VoiceEngines.studio().cancel(ids);
                    VoiceEngines.fast().cancel(ids);
                    this.respond(callback, okResponse());
                    return;
                }
                case 376363868:
                    if (!op.equals("engineCancel")) {
                        break;
                    }
                    this.engines.cancel();
                    this.respond(callback, okResponse());
                    return;
                case 567191253:
                    if (!op.equals("videoCancel")) {
                        break;
                    }
                    // Video export is cancelled only by setting this shared flag.
                    VideoExporter.cancelled = true;
                    this.respond(callback, okResponse());
                    return;
                case 578265114: {
                    if (!op.equals("synthPause")) {
                        break;
                    }
                    VoiceEngine studio = VoiceEngines.studio();
                    studio.paused = true;
                    studio.pause();
                    VoiceEngine fast = VoiceEngines.fast();
                    fast.paused = true;
                    fast.pause();
                    Pair ok = TuplesKt.to("ok", Boolean.TRUE);
                    JSONObject current = VoiceEngines.studio().currentCommand;
                    String busy;
                    // "busy" is the id of the studio engine's running command, else the fast
                    // engine's, else "".
                    if (current != null) {
                        busy = JsonExtensionsKt.getStringOrEmpty(current, "id");
                    } else {
                        busy = "";
                    }
                    if (busy.length() == 0) {
                        JSONObject fastCurrent = VoiceEngines.fast().currentCommand;
                        busy = fastCurrent != null ? JsonExtensionsKt.getStringOrEmpty(fastCurrent, "id") : "";
                    }
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(ok, TuplesKt.to("busy", busy)));
                    return;
                }
                case 645762063:
                    if (!op.equals("videoExport")) {
                        break;
                    }
                    this.launchSaveDocument(op, callback, args, JsonExtensionsKt.sanitizeFileName(JsonExtensionsKt.getStringOrEmpty(args, "name")).concat(".mp4"));
                    return;
                case 762665771: {
                    if (!op.equals("revealSources")) {
                        break;
                    }
                    Iterable paths = JsonExtensionsKt.getStringList(args, "paths");
                    ArrayList found = new ArrayList<>();
                    // Each path is used as given if it exists; otherwise its last segment, split
                    // on "/" or "\", is looked up in the book's "original" folder. Example: a
                    // missing "C:\docs\a.pdf" is retried as original/a.pdf. Files found are copied
                    // for sharing, and both counts are returned.
                    for (String path : (Iterable<String>) paths) {
                        File source = new File(path);
                        if (!source.exists()) {
                            source = null;
                        }
                        if (source == null) {
                            File original = new File(BookStore.bookDir(JsonExtensionsKt.getStringOrEmpty(args, "id")), "original");
                            String fileName = CollectionsKt.last(StringsKt.split(path, new char[]{'/', '\\'}, false, 0));
                            source = new File(original, fileName);
                            if (!source.exists()) {
                                source = null;
                            }
                        }
                        if (source != null) {
                            found.add(source);
                        }
                    }
                    ArrayList copies = new ArrayList<>();
                    for (File source : (ArrayList<File>) found) {
                        File copy = this.copyToSafeLocation(source.getPath());
                        if (copy != null) {
                            copies.add(copy);
                        }
                    }
                    this.shareFiles(copies);
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("found", found.size()), TuplesKt.to("copies", copies.size())));
                    return;
                }
                case 807244425: {
                    if (!op.equals("synthResume")) {
                        break;
                    }
                    VoiceEngine studio = VoiceEngines.studio();
                    studio.paused = false;
                    // Resuming starts a process only when work is waiting. sendNext is still
                    // called for each engine, and each is un-paused first so sending is allowed.
                    if (!studio.queue.isEmpty()) {
                        studio.startProcess();
                    }
                    studio.sendNext();
                    VoiceEngine fast = VoiceEngines.fast();
                    fast.paused = false;
                    if (!fast.queue.isEmpty()) {
                        fast.startProcess();
                    }
                    fast.sendNext();
                    this.respond(callback, okResponse());
                    return;
                }
                case 809477478: {
                    if (!op.equals("engineRemove")) {
                        break;
                    }
                    String group = JsonExtensionsKt.getStringOrEmpty(args, "group");
                    if (group.length() == 0) {
                        group = "voice";
                    }
                    // Removing a fast voice pack reloads the fast engine afterwards. The main
                    // "voice" group shuts both voice engines down before its files are removed.
                    // Any other group stops the helper process first.
                    switch (group) {
                        case "arvoices":
                        case "natvoices":
                        case "natural":
                            this.engines.remove(group);
                            VoiceEngines.fast().reload();
                            break;
                        case "voice":
                            VoiceEngines.studio().shutdown();
                            VoiceEngines.fast().shutdown();
                            this.engines.remove(group);
                            break;
                        default:
                            HelperProcess.stop();
                            this.engines.remove(group);
                            break;
                    }
                    this.respond(callback, okResponse());
                    return;
                }
                case 1005707109: {
                    if (!op.equals("previewChapter")) {
                        break;
                    }
                    String token = JsonExtensionsKt.getStringOrEmpty(args, "token");
                    // An empty token becomes "x" in the file name, but the raw token, possibly
                    // empty, is passed as the third argument. A cache cleanup thread starts before
                    // rendering into support/listen-<token>.wav.
                    String suffix = token.length() == 0 ? "x" : token;
                    startCacheCleanup();
                    File supportDir = BookStore.supportDir();
                    String fileName = "listen-" + suffix + ".wav";
                    AudioExporter.renderPreview(args, new File(supportDir, fileName), JsonExtensionsKt.getStringOrEmpty(args, "token"));
                    this.respond(callback, okResponse());
                    return;
                }
                case 1060569528:
                    if (!op.equals("videoThumbs")) {
                        break;
                    }
                    new Thread(new BackgroundTask2(this, callback, args, 3)).start();
                    return;
                case 1312294912:
                    if (!op.equals("keepSource")) {
                        break;
                    }
                    new Thread(new BackgroundTask2(args, this, callback, 2)).start();
                    return;
                case 1376127495:
                    if (!op.equals("textCancel")) {
                        break;
                    }
                    // prefix is null when the key is absent, and an empty string when present but
                    // empty.
                    HelperProcess.cancel(args.has("prefix") ? JsonExtensionsKt.getStringOrEmpty(args, "prefix") : null);
                    this.respond(callback, okResponse());
                    return;
                case 1998714080:
                    if (!op.equals("bookClean")) {
                        break;
                    }
                    // Book operations run on the single worker, so a save cannot run at the same
                    // time as a load, trash or clean.
                    this.runOnWorker(callback, new ProjectTask(args, 3));
                    return;
                case 1998819918:
                    if (!op.equals("bookCover")) {
                        break;
                    }
                    this.launchPicker(op, callback, args, new String[]{"image/*"}, false);
                    return;
                case 2004402983:
                    if (!op.equals("bookList")) {
                        break;
                    }
                    this.runOnWorker(callback, AppTask.LIST_PROJECTS);
                    return;
                case 2004408175:
                    if (!op.equals("bookLoad")) {
                        break;
                    }
                    this.runOnWorker(callback, new ProjectTask(args, 4));
                    return;
                case 2004498643:
                    if (!op.equals("bookOpen")) {
                        break;
                    }
                    this.respond(callback, okResponse());
                    return;
                case 2004603910:
                    if (!op.equals("bookSave")) {
                        break;
                    }
                    this.runOnWorker(callback, new ProjectTask(args, 1));
                    return;
                case 2010406789: {
                    if (!op.equals("bookPaths")) {
                        break;
                    }
                    Pair[] pairs = new Pair[2];
                    // Only paths are computed; no folder is created.
                    File bookDir = BookStore.bookDir(JsonExtensionsKt.getStringOrEmpty(args, "id"));
                    pairs[0] = TuplesKt.to("dir", bookDir.getPath());
                    pairs[1] = TuplesKt.to("audio", new File(bookDir, "audio").getPath());
                    this.respond(callback, JsonExtensionsKt.jsonObjectOf(pairs));
                    return;
                }
                case 2014589391:
                    if (!op.equals("bookTrash")) {
                        break;
                    }
                    this.runOnWorker(callback, new ProjectTask(args, 2));
                    return;
                case 2124787584:
                    if (!op.equals("importDocs")) {
                        break;
                    }
                    this.launchPicker(op, callback, args, new String[]{"*/*"}, true);
                    return;
                case 2125020479:
                    if (!op.equals("importLink")) {
                        break;
                    }
                    new Thread(new BackgroundTask2(this, callback, args, 0)).start();
                    return;
                case 2125132138: {
                    if (!op.equals("importPath")) {
                        break;
                    }
                    String path = JsonExtensionsKt.getStringOrEmpty(args, "path");
                    this.importLocalFile(new File(path), callback);
                    return;
                }
                case 2143849456:
                    if (!op.equals("studioCancel")) {
                        break;
                    }
                    AudioExporter.cancel();
                    this.respond(callback, okResponse());
                    return;
                default:
                    break;
            }

            // Reached when no case matched, including a hash match whose equals check failed.
            this.respond(callback, JsonExtensionsKt.jsonObjectOf(TuplesKt.to("ok", Boolean.FALSE), TuplesKt.to("error", "unknown op")));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Imports whatever an incoming intent carries. A null intent is ignored. Before the page is
     * ready the intent is parked in pendingIntent, replacing any earlier one.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (!this.ready) {
            this.pendingIntent = intent;
            return;
        }

        Uri uri;
        // SEND intents carry their content in EXTRA_STREAM; other actions, such as VIEW, carry it
        // in the data URI.
        if ("android.intent.action.SEND".equals(intent.getAction())) {
            uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
        } else {
            uri = intent.getData();
        }

        if (uri == null) {
            if ("android.intent.action.SEND".equals(intent.getAction())) {
                CharSequence extra = intent.getCharSequenceExtra("android.intent.extra.TEXT");
                if (extra != null) {
                    String text = StringsKt.trim(extra.toString()).toString();
                    if (text.length() > 0) {
                        String subject = intent.getStringExtra("android.intent.extra.SUBJECT");
                        if (subject == null) {
                            subject = "";
                        }
                        // Collects every http or https run up to the next whitespace, keeping the
                        // empty and one-element cases as lightweight lists.
                        Sequence matches = new Regex("https?://\\S+").findAll(text, 0);
                        Iterator iterator = SequencesKt.map(matches, match -> ((MatchResult) match).getValue()).iterator();
                        List links;
                        if (!iterator.hasNext()) {
                            links = EmptyList.INSTANCE;
                        } else {
                            Object first = iterator.next();
                            if (!iterator.hasNext()) {
                                links = CollectionsKt.listOf(first);
                            } else {
                                ArrayList all = new ArrayList<>();
                                all.add(first);
                                while (iterator.hasNext()) {
                                    all.add(iterator.next());
                                }
                                links = all;
                            }
                        }

                        // A short message (300 characters at most) holding exactly one link,
                        // without a "#:~:text=" fragment, is treated as a page to fetch. For
                        // example a 40-character message with one https address is fetched on a
                        // BackgroundTask3 thread after an "importing" event.
                        if (links.size() == 1 && text.length() <= 300
                                && !StringsKt.contains((CharSequence) links.get(0), "#:~:text=", false)) {
                            String link = (String) links.get(0);
                            Pair[] pairs = new Pair[2];
                            pairs[0] = new Pair("event", "importing");
                            pairs[1] = new Pair("name", link);
                            this.sendEvent(JsonExtensionsKt.jsonObjectOf(pairs));
                            new Thread(new BackgroundTask3(link, this)).start();
                        } else {
                            // Any other shared text, such as a long excerpt or several links,
                            // becomes a one-chapter book with an empty chapter title, titled by
                            // the subject or "".
                            Pair[] pairs = new Pair[5];
                            pairs[0] = new Pair("event", "imported");
                            pairs[1] = new Pair("ok", Boolean.TRUE);
                            pairs[2] = new Pair("title", subject);
                            pairs[3] = new Pair("author", "");
                            JSONArray chapters = JsonExtensionsKt.toJsonArray(CollectionsKt.listOf(JsonExtensionsKt.jsonObjectOf(new Pair("title", ""),
                                    new Pair("text", text))));
                            pairs[4] = new Pair("chapters", chapters);
                            this.sendEvent(JsonExtensionsKt.jsonObjectOf(pairs));
                        }
                    }
                }
            }
            return;
        }

        // A content URI is read on a separate thread by UriTask in mode 0.
        new Thread(new UriTask(this, uri, 0)).start();
    }

    /**
     * Announces the import by file name straight away, then reads the file on a new thread with
     * FileImportTask2 in mode 0. callback may be null.
     */
    public final void importLocalFile(File file, Integer callback) {
        Pair[] pairs = new Pair[2];
        pairs[0] = new Pair("event", "importing");
        pairs[1] = new Pair("name", file.getName());
        this.sendEvent(JsonExtensionsKt.jsonObjectOf(pairs));
        new Thread(new FileImportTask2(file, callback, this, 0)).start();
    }

    /**
     * Returns the set of paths to keep: every entry of the "keepOut" JSON array plus "lastProject"
     * and "lastOut". Unparsable JSON contributes nothing. Missing keys give "", which is removed
     * at the end. Example: keepOut ["/a"] with no lastProject gives {"/a"}.
     */
    public final HashSet keepOutPaths() {
        HashSet out = new HashSet<>();
        try {
            String stored = this.prefs().getString("keepOut", "[]");
            JSONArray array = new JSONArray(stored != null ? stored : "[]");
            int length = array.length();
            for (int i = 0; i < length; i++) {
                out.add(array.optString(i));
            }
        } catch (Exception e) {
        }

        String lastProject = this.prefs().getString("lastProject", "");
        out.add(lastProject == null ? "" : lastProject);
        String lastOut = this.prefs().getString("lastOut", "");
        out.add(lastOut == null ? "" : lastOut);
        out.remove("");
        return out;
    }

    /**
     * Wraps the task and its callback in RunnableDispatch mode 1 and submits it to the shared
     * single-thread executor.
     */
    public final void runOnWorker(int callback, Function0 task) {
        workerExecutor.execute(new RunnableDispatch(callback, 1, this, task));
    }

    /**
     * Same as importLocalFile but with FileImportTask2 mode 1.
     */
    public final void importProjectFile(File file, Integer callback) {
        Pair[] pairs = new Pair[2];
        pairs[0] = new Pair("event", "importing");
        pairs[1] = new Pair("name", file.getName());
        this.sendEvent(JsonExtensionsKt.jsonObjectOf(pairs));
        new Thread(new FileImportTask2(file, callback, this, 1)).start();
    }

    /**
     * Starts a cleanup thread, passing the last played file's path, or null if nothing has been
     * played.
     */
    public static void startCacheCleanup() {
        File playing = lastPlayFile;
        String path = playing != null ? playing.getPath() : null;
        new Thread(new BackgroundTask(0, path)).start();
    }

    /**
     * Writes only the first file of the list to the URI. An empty list returns false. On success
     * notifyFileSaved is told about the given file, not the one written, and a failed write sends
     * no notification.
     */
    public static final boolean exportFirstFile(MainActivity mainActivity, File file, Uri uri, List files) {
        File firstFile = (File) CollectionsKt.firstOrNull(files);
        boolean written;
        if (firstFile != null) {
            written = mainActivity.writeFileToUri(uri, firstFile);
        } else {
            written = false;
        }
        if (written) {
            notifyFileSaved(mainActivity, file, true);
        }
        return written;
    }

    /**
     * Appends the accumulated text as an untitled chapter and resets it to "". Empty text adds
     * nothing. Ref.ObjectRef lets the reset show up in the caller's variable.
     */
    public static final void flushPendingText(Ref.ObjectRef text, JSONArray chapters) {
        if (((CharSequence) text.element).length() > 0) {
            Pair[] pairs = new Pair[2];
            pairs[0] = new Pair("title", "");
            pairs[1] = new Pair("text", text.element);
            chapters.put(JsonExtensionsKt.jsonObjectOf(pairs));
            text.element = "";
        }
    }

    /**
     * A new {"ok": true} object on each call, so a reply changed by one caller never affects
     * another.
     */
    public static final JSONObject okResponse() {
        Pair[] pairs = new Pair[1];
        pairs[0] = new Pair("ok", Boolean.TRUE);
        return JsonExtensionsKt.jsonObjectOf(pairs);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast passes and the
        // original Throwable propagates unchanged. Callers write "throw sneakyThrow(e)" only so
        // the compiler sees the branch end.
        throw (T) thrown;
    }
}
