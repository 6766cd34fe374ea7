package app.audio;

import android.net.Uri;

import com.ixrivio.khbros.audiobook.MainActivity;

import i1.CancelHandler;

import j1.Intrinsics;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import app.audio2.BookArchive;
import app.audio2.JsonExtensionsKt;
import app.audio2.ResultUtils;

import Z0.Pair;

/**
 * Same flow as ExportTask, but it builds a book export from the given voices and the request's
 * name, sources, media and cover.
 */
public final class VoiceExportTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject request;
    public final List voices;
    public final File tmpFile;
    public final Uri targetUri;
    public final CancelHandler failure;
    public final int callbackId;

    public VoiceExportTask(MainActivity mainActivity, JSONObject jSONObject, List list, File file, Uri uri, ProcessOutputHandler processOutputHandler, int i) {
        this.activity = mainActivity;
        this.request = jSONObject;
        this.voices = list;
        this.tmpFile = file;
        this.targetUri = uri;
        this.failure = processOutputHandler;
        this.callbackId = i;
    }

    @Override
    public final void run() {
        String str = MainActivity.appVersion;
        final MainActivity mainActivity = this.activity;
        Intrinsics.e("this$0", mainActivity);
        JSONObject request = this.request;
        Intrinsics.e("$a", request);
        List voices = this.voices;
        Intrinsics.e("$voices", voices);
        File tmp = this.tmpFile;
        Intrinsics.e("$tmp", tmp);
        Uri to = this.targetUri;
        Intrinsics.e("$to", to);
        CancelHandler failed = this.failure;
        Intrinsics.e("$failed", failed);
        try {
            // Waits for the worker job first. A failure there is dropped and the export proceeds.
            MainActivity.workerExecutor.submit(new WorkRunnable(0)).get();
        } catch (Throwable th) {
            ResultUtils.createFailure(th);
        }
        // Stays false when exporting or writing throws, which routes to the failure handler
        // instead of the release task.
        boolean saved = false;
        try {
            BookArchive.exportBook(JsonExtensionsKt.getStringOrEmpty(request, "id"), JsonExtensionsKt.getStringOrEmpty(request, "name"), JsonExtensionsKt.getStringList(request, "sources"), JsonExtensionsKt.getStringList(request, "media"), voices, JsonExtensionsKt.getStringOrEmpty(request, "cover"), tmp);
            saved = mainActivity.writeFileToUri(to, tmp);
        } catch (Exception unused) {
        }
        if (saved) {
            MainThread.runOnMain(new ProjectReleaseTask(true, mainActivity, tmp, true));
        } else {
            failed.invoke();
        }
        // This reply is sent whether or not the export succeeded. It always carries tmp's path.
        mainActivity.respond(this.callbackId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.valueOf(saved)), new Pair("path", tmp.getPath())));
    }
}
