package app.audio;

import kotlin.ranges.RangesKt;
import android.media.AudioRecord;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResultCallback;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.audio2.EpubExporter;
import app.audio2.JsonExtensionsKt;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;

public final class MessageDispatcher implements ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public MessageDispatcher(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0:
                // Boolean result: start a recording into the cache dir when granted.
                String str = MainActivity.appVersion;
                MainActivity mainActivity = this.activity;
                boolean started = false;
                Triple partialPendingRequest = mainActivity.pendingRequest;
                if (partialPendingRequest != null && Intrinsics.areEqual((String) partialPendingRequest.getFirst(), "mic")) {
                    mainActivity.pendingRequest = null;
                    if (((Boolean) obj).booleanValue()) {
                        AudioRecorder audioRecorderF = mainActivity.voiceRecorder;
                        File cacheDir = mainActivity.getCacheDir();
                        try {
                            int minimumSize = AudioRecord.getMinBufferSize(48000, 16, 2);
                            AudioRecord audioRecord = new AudioRecord(1, 48000, 16, 2, Math.max(minimumSize, 9600));
                            File outputFile = new File(cacheDir, "record-" + System.currentTimeMillis() + ".pcm");
                            audioRecorderF.recorder = audioRecord;
                            audioRecorderF.outputFile = outputFile;
                            audioRecorderF.sampleCount = 0L;
                            audioRecorderF.recording = true;
                            audioRecord.startRecording();
                            new Thread(new BackgroundWorker(outputFile, audioRecorderF, audioRecord, 1)).start();
                            started = true;
                        } catch (Exception e) {
                            // A failed start releases the recorder and leaves nothing marked as
                            // recording.
                            audioRecorderF.recording = false;
                            if (audioRecorderF.recorder != null) {
                                audioRecorderF.recorder.release();
                            }
                            audioRecorderF.recorder = null;
                            audioRecorderF.outputFile = null;
                            started = false;
                        }
                    }
                    mainActivity.respond(((Number) partialPendingRequest.getSecond()).intValue(), JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.valueOf(started))));
                    return;
                }
                return;
            case 1:
                List<Uri> uriList = (List) obj;
                String str2 = MainActivity.appVersion;
                MainActivity mainActivity2 = this.activity;
                mainActivity2.onPickerResult(uriList);
                return;
            case 2:
                Uri uri = (Uri) obj;
                String str3 = MainActivity.appVersion;
                MainActivity mainActivity3 = this.activity;
                mainActivity3.onPickerResult(uri != null ? CollectionsKt.listOf(uri) : CollectionsKt.emptyList());
                return;
            case 3:
                // Target document chosen for a pending save or export request.
                Uri uri2 = (Uri) obj;
                String str4 = MainActivity.appVersion;
                MainActivity mainActivity4 = this.activity;
                Triple partialPendingRequest2 = mainActivity4.pendingRequest;
                if (partialPendingRequest2 != null) {
                    String str5 = (String) partialPendingRequest2.getFirst();
                    int iIntValue = ((Number) partialPendingRequest2.getSecond()).intValue();
                    JSONObject jSONObject = (JSONObject) partialPendingRequest2.getThird();
                    mainActivity4.pendingRequest = null;
                    if (uri2 == null) {
                        mainActivity4.respond(iIntValue, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.FALSE), new Pair("cancelled", Boolean.TRUE)));
                        return;
                    }
                    String str6 = JsonExtensionsKt.sanitizeFileName(mainActivity4.queryDisplayName(uri2));
                    File file = new File((File) mainActivity4.shareDirProvider.getValue(), str6);
                    MainActivity.registerPathUse(file);
                    ProcessOutputHandler processOutputHandler = new ProcessOutputHandler(mainActivity4, uri2, file, 0);
                    switch (str5) {
                        case "export":
                            if (JsonExtensionsKt.getStringOrEmpty(jSONObject, "format").equals("epub")) {
                                AfterSaveCallback afterSaveCallback = new AfterSaveCallback(mainActivity4, file, uri2, 0);
                                if (EpubExporter.busy) {
                                    JSONObject jSONObjectOf = JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "busy"));
                                    MainThread.runOnMain(new ProjectTask(jSONObjectOf, 0));
                                    processOutputHandler.invoke();
                                } else {
                                    EpubExporter.busy = true;
                                    HashSet downloads = DownloadState.active;
                                    MainThread.runOnMain(new SelectionUpdate("epub", true));
                                    new Thread(new ExportTask2(jSONObject, file, processOutputHandler, afterSaveCallback, 0)).start();
                                }
                            } else {
                                Function1 exportSink = AudioExporter.listener;
                                AudioExporter.startExport(jSONObject, file, new AfterSaveCallback(mainActivity4, file, uri2, 1), processOutputHandler);
                            }
                            mainActivity4.respond(iIntValue, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.TRUE), new Pair("path", file.getPath())));
                            return;
                        case "videoExport":
                            VideoExporter videoExporterF = VideoExporter.instance;
                            AfterSaveCallback afterSaveCallback2 = new AfterSaveCallback(mainActivity4, file, uri2, 2);
                            if (VideoExporter.busy) {
                                VideoExporter.postProgress(JsonExtensionsKt.jsonObjectOf(new Pair("event", "video"), new Pair("state", "busy")));
                                processOutputHandler.invoke();
                            } else {
                                VideoExporter.busy = true;
                                VideoExporter.cancelled = false;
                                HashSet downloads2 = DownloadState.active;
                                MainThread.runOnMain(new SelectionUpdate("video", true));
                                new Thread(new ExportTask2(jSONObject, file, processOutputHandler, afterSaveCallback2, 2)).start();
                            }
                            mainActivity4.respond(iIntValue, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.TRUE), new Pair("path", file.getPath())));
                            return;
                        case "projectSave":
                            mainActivity4.sendEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "projectSaving")));
                            new Thread(new ExportTask(mainActivity4, jSONObject, file, uri2, processOutputHandler, iIntValue)).start();
                            return;
                        case "projectPackage":
                            mainActivity4.sendEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "projectSaving"), new Pair("package", Boolean.TRUE)));
                            JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("voices");
                            List list;
                            if (jSONArrayOptJSONArray != null) {
                                // Each entry is a two-element array turned into a pair.
                                IntRange intRangeD = RangesKt.until(0, jSONArrayOptJSONArray.length());
                                ArrayList arrayList = new ArrayList();
                                Iterator it = intRangeD.iterator();
                                while (it.hasNext()) {
                                    JSONArray jSONArrayOptJSONArray2 = jSONArrayOptJSONArray.optJSONArray(((IntProgressionIterator) it).nextInt());
                                    Pair pair = null;
                                    if (jSONArrayOptJSONArray2 != null) {
                                        String strOptString = jSONArrayOptJSONArray2.optString(0);
                                        String strOptString2 = jSONArrayOptJSONArray2.optString(1);
                                        pair = new Pair(strOptString, strOptString2);
                                    }
                                    if (pair != null) {
                                        arrayList.add(pair);
                                    }
                                }
                                list = arrayList;
                            } else {
                                list = CollectionsKt.emptyList();
                            }
                            new Thread(new VoiceExportTask(mainActivity4, jSONObject, list, file, uri2, processOutputHandler, iIntValue)).start();
                            return;
                        default:
                            MainActivity.notifyFileSaved(mainActivity4, file, false);
                            return;
                    }
                }
                return;
            default:
                // Folder tree chosen for a pending export.
                Uri treeUri = (Uri) obj;
                String str7 = MainActivity.appVersion;
                MainActivity mainActivity6 = this.activity;
                Triple partialPendingRequest3 = mainActivity6.pendingRequest;
                if (partialPendingRequest3 != null) {
                    String str8 = (String) partialPendingRequest3.getFirst();
                    int iIntValue2 = ((Number) partialPendingRequest3.getSecond()).intValue();
                    JSONObject jSONObject2 = (JSONObject) partialPendingRequest3.getThird();
                    mainActivity6.pendingRequest = null;
                    if (treeUri == null) {
                        mainActivity6.respond(iIntValue2, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.FALSE), new Pair("cancelled", Boolean.TRUE)));
                        return;
                    }
                    File file2 = new File((File) mainActivity6.shareDirProvider.getValue(), JsonExtensionsKt.sanitizeFileName(JsonExtensionsKt.getStringOrEmpty(jSONObject2, "name")));
                    String path = file2.getPath();
                    HashMap inUsePaths = MainActivity.pathUseCounts;
                    boolean inUse;
                    synchronized (inUsePaths) {
                        inUse = inUsePaths.containsKey(path);
                    }
                    // Clear the folder first unless it is currently in use.
                    if (!inUse) {
                        FilesKt.deleteRecursively(file2);
                    }
                    file2.mkdirs();
                    Uri uriBuildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                    MainActivity.registerPathUse(file2);
                    Function1 exportSink2 = AudioExporter.listener;
                    AudioExporter.startExport(jSONObject2, file2, new ImportFilesCallback(mainActivity6, uriBuildDocumentUriUsingTree, file2), new FileOpenTask(mainActivity6, file2, 1));
                    mainActivity6.respond(iIntValue2, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.TRUE), new Pair("path", file2.getPath())));
                    return;
                }
                return;
        }
    }
}
