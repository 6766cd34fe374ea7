/*
 * Saves a project as an archive in a temporary file and writes it to a chosen Uri, off the main
 * thread. It first waits for a WorkRunnable(0) on MainActivity.workerExecutor. It then builds the
 * archive from the request's id, voices and media, copies it to the Uri, and reports back under
 * callbackId.
 */
package app.audio;

import android.net.Uri;

import com.ixrivio.khbros.audiobook.MainActivity;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import org.json.JSONObject;

import app.audio2.BookArchive;
import app.audio2.JsonExtensionsKt;
import kotlin.ResultKt;

import kotlin.Pair;

public final class ExportTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject request;
    public final File tmpFile;
    public final Uri targetUri;
    public final Function0 failure;
    public final int callbackId;

    public ExportTask(MainActivity activity, JSONObject request, File tmpFile, Uri targetUri, ProcessOutputHandler failure, int callbackId) {
        this.activity = activity;
        this.request = request;
        this.tmpFile = tmpFile;
        this.targetUri = targetUri;
        this.failure = failure;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        final MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        JSONObject request = this.request;
        Intrinsics.checkNotNullParameter(request, "$a");
        File tmp = this.tmpFile;
        Intrinsics.checkNotNullParameter(tmp, "$tmp");
        Uri to = this.targetUri;
        Intrinsics.checkNotNullParameter(to, "$to");
        Function0 failed = this.failure;
        Intrinsics.checkNotNullParameter(failed, "$failed");
        try {
            // get blocks until that task has run; if waiting fails, the failure is dropped and the
            // export goes ahead.
            MainActivity.workerExecutor.submit(new WorkRunnable(0)).get();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        boolean saved = false;
        // Any exception from building or writing leaves saved false, so the failure callback runs.
        try {
            BookArchive.saveProject(JsonExtensionsKt.getStringOrEmpty(request, "id"), JsonExtensionsKt.getStringList(request, "voices"), JsonExtensionsKt.getStringList(request, "media"), tmp);
            saved = mainActivity.writeFileToUri(to, tmp);
        } catch (Exception unused) {
        }
        if (saved) {
            MainThread.runOnMain(new ProjectReleaseTask(true, mainActivity, tmp, true));
        } else {
            failed.invoke();
        }
        // Sent in both outcomes, with ok telling which and path naming the temporary file.
        mainActivity.respond(this.callbackId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.valueOf(saved)), new Pair("path", tmp.getPath())));
    }
}
