/*
 * Receives the results of activity launches, and kind decides how a result is read. The results
 * are a microphone permission answer, a list or a single picked Uri, a created document for a
 * pending save or export, or a chosen folder tree for a pending export. Pending requests live in
 * activity.pendingRequest as a Triple of request kind, request id and options. Each branch clears
 * that request once it reads it and answers through respond with that request id. Most exports run
 * on new threads, and the request is answered as soon as the job starts.
 */
package app.audio;

import kotlin.ranges.RangesKt;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResultCallback;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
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
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;

public final class MessageDispatcher implements ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public MessageDispatcher(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.kind) {
            case 0:
                // Boolean result: start a recording into the cache dir when granted.
                boolean started = false;
                Triple micRequest = activity.pendingRequest;
                // A pending request of another kind stays untouched, and no answer is sent.
                if (micRequest != null && Intrinsics.areEqual((String) micRequest.getFirst(), "mic")) {
                    activity.pendingRequest = null;
                    if (((Boolean) result).booleanValue()) {
                        AudioRecorder audioRecorder = activity.voiceRecorder;
                        File cacheDir = activity.getCacheDir();
                        try {
                            // 48 kHz mono 16-bit PCM; the buffer is at least 9600 bytes, which is
                            // 0.1 s at that format.
                            int minimumSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimumSize, 9600));
                            File outputFile = new File(cacheDir, "record-" + System.currentTimeMillis() + ".pcm");
                            // The recorder fields are set before recording and the writer thread
                            // start, so the thread and stopRecording see the new recorder and
                            // file.
                            audioRecorder.recorder = audioRecord;
                            audioRecorder.outputFile = outputFile;
                            audioRecorder.sampleCount = 0L;
                            audioRecorder.recording = true;
                            audioRecord.startRecording();
                            new Thread(new BackgroundWorker(outputFile, audioRecorder, audioRecord, 1)).start();
                            started = true;
                        } catch (Exception e) {
                            // A failed start releases the recorder and leaves nothing marked as
                            // recording; with no output file, stopRecording writes nothing.
                            audioRecorder.outputFile = null;
                            audioRecorder.stopRecording();
                            started = false;
                        }
                    }
                    // A denied permission or a failed start answers ok false.
                    activity.respond(((Number) micRequest.getSecond()).intValue(), JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.valueOf(started))));
                    return;
                }
                return;
            case 1:
                List<Uri> uriList = (List) result;
                activity.onPickerResult(uriList);
                return;
            case 2:
                Uri uri = (Uri) result;
                // A cancelled single pick (null) becomes an empty list, so onPickerResult always
                // receives a list.
                activity.onPickerResult(uri != null ? CollectionsKt.listOf(uri) : CollectionsKt.emptyList());
                return;
            case 3:
                // Target document chosen for a pending save or export request.
                Uri documentUri = (Uri) result;
                Triple saveRequest = activity.pendingRequest;
                if (saveRequest != null) {
                    String requestKind = (String) saveRequest.getFirst();
                    int requestId = ((Number) saveRequest.getSecond()).intValue();
                    JSONObject options = (JSONObject) saveRequest.getThird();
                    activity.pendingRequest = null;
                    // A cancelled picker answers the request as cancelled and starts nothing.
                    if (documentUri == null) {
                        activity.respond(requestId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.FALSE), new Pair("cancelled", Boolean.TRUE)));
                        return;
                    }
                    // The work file gets the chosen document's display name, sanitized, in the
                    // share directory.
                    String fileName = JsonExtensionsKt.sanitizeFileName(activity.queryDisplayName(documentUri));
                    File file = new File((File) activity.shareDirProvider.getValue(), fileName);
                    MainActivity.registerPathUse(file);
                    // This handler is passed to each export and is invoked right away when an
                    // exporter is already busy.
                    ProcessOutputHandler processOutputHandler = new ProcessOutputHandler(activity, documentUri, file, 0);
                    switch (requestKind) {
                        case "export":
                            if (JsonExtensionsKt.getStringOrEmpty(options, "format").equals("epub")) {
                                AfterSaveCallback afterSaveCallback = new AfterSaveCallback(activity, file, documentUri, 0);
                                // The busy flag is set before the thread starts, so a second EPUB
                                // export arriving meanwhile gets the busy path.
                                if (EpubExporter.busy) {
                                    JSONObject busyEvent = JsonExtensionsKt.jsonObjectOf(new Pair("event", "export"), new Pair("state", "busy"));
                                    MainThread.runOnMain(new ProjectTask(busyEvent, 0));
                                    processOutputHandler.invoke();
                                } else {
                                    EpubExporter.busy = true;
                                    MainThread.runOnMain(new SelectionUpdate("epub", true));
                                    new Thread(new ExportTask2(options, file, processOutputHandler, afterSaveCallback, 0)).start();
                                }
                            } else {
                                AudioExporter.startExport(options, file, new AfterSaveCallback(activity, file, documentUri, 1), processOutputHandler);
                            }
                            // The answer is sent right after the export is started or refused as
                            // busy, so ok true here does not mean the file is written.
                            activity.respond(requestId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.TRUE), new Pair("path", file.getPath())));
                            return;
                        case "videoExport":
                            AfterSaveCallback afterSaveCallback = new AfterSaveCallback(activity, file, documentUri, 2);
                            if (VideoExporter.busy) {
                                VideoExporter.postProgress(JsonExtensionsKt.jsonObjectOf(new Pair("event", "video"), new Pair("state", "busy")));
                                processOutputHandler.invoke();
                            } else {
                                VideoExporter.busy = true;
                                // The cancel flag is reset so a cancel from an earlier export does
                                // not stop this one.
                                VideoExporter.cancelled = false;
                                MainThread.runOnMain(new SelectionUpdate("video", true));
                                new Thread(new ExportTask2(options, file, processOutputHandler, afterSaveCallback, 2)).start();
                            }
                            activity.respond(requestId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.TRUE), new Pair("path", file.getPath())));
                            return;
                        case "projectSave":
                            activity.sendEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "projectSaving")));
                            // The request id goes to the task instead of being answered here.
                            new Thread(new ExportTask(activity, options, file, documentUri, processOutputHandler, requestId)).start();
                            return;
                        case "projectPackage":
                            activity.sendEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "projectSaving"), new Pair("package", Boolean.TRUE)));
                            // A missing voices array gives an empty list.
                            JSONArray voicesJson = options.optJSONArray("voices");
                            List voices;
                            if (voicesJson != null) {
                                // Each entry is a two-element array turned into a pair.
                                IntRange indices = RangesKt.until(0, voicesJson.length());
                                ArrayList voicePairs = new ArrayList();
                                Iterator it = indices.iterator();
                                while (it.hasNext()) {
                                    // Entries that are not arrays are skipped; a missing id or
                                    // name becomes an empty string through optString.
                                    JSONArray voiceJson = voicesJson.optJSONArray(((IntProgressionIterator) it).nextInt());
                                    Pair pair = null;
                                    if (voiceJson != null) {
                                        String voiceId = voiceJson.optString(0);
                                        String voiceName = voiceJson.optString(1);
                                        pair = new Pair(voiceId, voiceName);
                                    }
                                    if (pair != null) {
                                        voicePairs.add(pair);
                                    }
                                }
                                voices = voicePairs;
                            } else {
                                voices = CollectionsKt.emptyList();
                            }
                            new Thread(new VoiceExportTask(activity, options, voices, file, documentUri, processOutputHandler, requestId)).start();
                            return;
                        default:
                            // Unknown request kinds start no export and send no respond.
                            MainActivity.notifyFileSaved(activity, file, false);
                            return;
                    }
                }
                return;
            default:
                // Folder tree chosen for a pending export.
                Uri treeUri = (Uri) result;
                Triple folderRequest = activity.pendingRequest;
                if (folderRequest != null) {
                    String requestKind = (String) folderRequest.getFirst();
                    int requestId = ((Number) folderRequest.getSecond()).intValue();
                    JSONObject options = (JSONObject) folderRequest.getThird();
                    activity.pendingRequest = null;
                    // A cancelled folder pick answers the request as cancelled and starts nothing.
                    if (treeUri == null) {
                        activity.respond(requestId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.FALSE), new Pair("cancelled", Boolean.TRUE)));
                        return;
                    }
                    // The local folder is named after the sanitized name option, in the share
                    // directory.
                    File folder = new File((File) activity.shareDirProvider.getValue(), JsonExtensionsKt.sanitizeFileName(JsonExtensionsKt.getStringOrEmpty(options, "name")));
                    String path = folder.getPath();
                    HashMap inUsePaths = MainActivity.pathUseCounts;
                    boolean inUse;
                    // The use counts are shared, so they are read under their own lock.
                    synchronized (inUsePaths) {
                        inUse = inUsePaths.containsKey(path);
                    }
                    // Clear the folder first unless it is currently in use.
                    if (!inUse) {
                        // A folder still registered by another job is kept, so an export writing
                        // to it is not wiped out.
                        FilesKt.deleteRecursively(folder);
                    }
                    folder.mkdirs();
                    // Builds the document Uri of the chosen tree's root for the callback.
                    Uri folderDocumentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                    // Registered only after the in-use check, so this export does not block its
                    // own cleanup.
                    MainActivity.registerPathUse(folder);
                    AudioExporter.startExport(options, folder, new ImportFilesCallback(activity, folderDocumentUri, folder), new FileOpenTask(activity, folder, 1));
                    // Answered at once with the local folder path while the export continues.
                    activity.respond(requestId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.TRUE), new Pair("path", folder.getPath())));
                    return;
                }
                return;
        }
    }
}
