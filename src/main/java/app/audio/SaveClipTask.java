package app.audio;

import android.os.Handler;

import com.ixrivio.khbros.audiobook.MainActivity;

import kotlin.io.FilesKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

import kotlin.ResultKt;

import kotlin.Result.Failure;

/**
 * Trims the source into sample, optionally copies the full source into outDir, then hands the
 * results to VoiceImportTask on the main thread.
 */
public final class SaveClipTask implements Runnable {
    public final File source;
    public final File sample;
    public final JSONObject args;
    public final File outDir;
    public final MainActivity activity;
    public final Function0 failure;
    public final int callbackId;
    public final String fileName;

    public SaveClipTask(File file, File file2, JSONObject jSONObject, File file3, MainActivity mainActivity, Function0 cancelHandler, int i, String str) {
        this.source = file;
        this.sample = file2;
        this.args = jSONObject;
        this.outDir = file3;
        this.activity = mainActivity;
        this.failure = cancelHandler;
        this.callbackId = i;
        this.fileName = str;
    }

    @Override
    public final void run() {
        String str = MainActivity.appVersion;
        File source = this.source;
        Intrinsics.checkNotNullParameter(source, "$src");
        File sample = this.sample;
        Intrinsics.checkNotNullParameter(sample, "$sample");
        JSONObject args = this.args;
        Intrinsics.checkNotNullParameter(args, "$args");
        File outDir = this.outDir;
        Intrinsics.checkNotNullParameter(outDir, "$dir");
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        String fileName = this.fileName;
        Intrinsics.checkNotNullParameter(fileName, "$name");
        // Stays 0.0 if trimming throws, including OutOfMemoryError. That also skips the full copy.
        double duration = 0.0;
        try {
            duration = BookStore.trimAndSaveAudio(source, sample);
        } catch (Exception | OutOfMemoryError unused) {
        }
        String path = "";
        // long clips may also keep a copy of the full source
        if (duration >= 6.0 && args.optBoolean("full")) {
            String extension = FilesKt.getExtension(source);
            // An empty extension becomes "wav". Locale.ROOT keeps the name independent of the
            // device locale, so "clip.MP3" is copied to source.mp3.
            String lowerCase = (extension.length() == 0 ? "wav" : extension).toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            File copy = new File(outDir, "source.".concat(lowerCase));
            Object copyResult = copy;
            try {
                // Overwrites an existing copy. A failure becomes a Failure result, which leaves
                // path empty.
                FilesKt.copyTo(source, copy, true, kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE);
            } catch (Throwable th) {
                copyResult = ResultKt.createFailure(th);
            }
            File copied = (File) (copyResult instanceof Failure ? null : copyResult);
            String copiedPath = null;
            if (copied != null) {
                copiedPath = copied.getPath();
            }
            if (copiedPath != null) {
                path = copiedPath;
            }
        }
        // path is "" unless the full copy succeeded.
        Handler mainHandler = MainThread.mainHandler;
        MainThread.runOnMain(new VoiceImportTask(this.failure, duration, outDir, mainActivity, this.callbackId, fileName, args, sample, path));
    }
}
