/*
 * Builds a book export into a temporary file and writes it to a chosen Uri, off the main thread.
 * It first waits for a WorkRunnable(0) on MainActivity.workerExecutor. It then packs the request's
 * id, name, sources, media and cover together with the separately passed voices list. Finally it
 * copies the file to the Uri and answers under callbackId.
 */
package app.audio;

import android.net.Uri;

import com.ixrivio.khbros.audiobook.MainActivity;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import app.audio2.BookArchive;
import app.audio2.JsonExtensionsKt;
import kotlin.ResultKt;

import kotlin.Pair;

public final class VoiceExportTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject request;
    /**
     * Passed to exportBook as given, unlike the other lists, which are read from the request.
     */
    public final List voices;
    public final File tmpFile;
    public final Uri targetUri;
    public final Function0 failure;
    public final int callbackId;

    public VoiceExportTask(MainActivity activity, JSONObject request, List voices, File tmpFile, Uri targetUri, ProcessOutputHandler failure, int callbackId) {
        this.activity = activity;
        this.request = request;
        this.voices = voices;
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
        List voices = this.voices;
        Intrinsics.checkNotNullParameter(voices, "$voices");
        File tmp = this.tmpFile;
        Intrinsics.checkNotNullParameter(tmp, "$tmp");
        Uri to = this.targetUri;
        Intrinsics.checkNotNullParameter(to, "$to");
        Function0 failed = this.failure;
        Intrinsics.checkNotNullParameter(failed, "$failed");
        try {
            // Blocks until the queued task has run; a failure of the wait is dropped and the
            // export goes on.
            MainActivity.workerExecutor.submit(new WorkRunnable(0)).get();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        boolean saved = false;
        try {
            BookArchive.exportBook(JsonExtensionsKt.getStringOrEmpty(request, "id"), JsonExtensionsKt.getStringOrEmpty(request, "name"), JsonExtensionsKt.getStringList(request, "sources"), JsonExtensionsKt.getStringList(request, "media"), voices, JsonExtensionsKt.getStringOrEmpty(request, "cover"), tmp);
            saved = mainActivity.writeFileToUri(to, tmp);
        } catch (Exception unused) {
        }
        // A successful write hands the temporary file to ProjectReleaseTask on the main thread;
        // otherwise the failure callback runs right here on this thread.
        if (saved) {
            MainThread.runOnMain(new ProjectReleaseTask(true, mainActivity, tmp, true));
        } else {
            failed.invoke();
        }
        // The reply is sent in both cases, with ok saying which.
        mainActivity.respond(this.callbackId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.valueOf(saved)), new Pair("path", tmp.getPath())));
    }
}
