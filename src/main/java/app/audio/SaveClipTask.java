/*
 * Trims and saves an imported audio clip off the main thread, optionally keeps a copy of the full
 * source next to it, then hands the results to a VoiceImportTask on the main thread. The measured
 * duration travels with the request's other values, and so does the copy's path, which is empty
 * when no copy was made.
 */
package app.audio;


import com.ixrivio.khbros.audiobook.MainActivity;

import kotlin.io.FilesKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

import kotlin.ResultKt;

import kotlin.Result.Failure;

public final class SaveClipTask implements Runnable {
    public final File source;
    public final File sample;
    public final JSONObject args;
    public final File outDir;
    public final MainActivity activity;
    public final Function0 failure;
    public final int callbackId;
    public final String fileName;

    public SaveClipTask(File source, File sample, JSONObject args, File outDir, MainActivity activity, Function0 failure, int callbackId, String fileName) {
        this.source = source;
        this.sample = sample;
        this.args = args;
        this.outDir = outDir;
        this.activity = activity;
        this.failure = failure;
        this.callbackId = callbackId;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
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
        double duration = 0.0;
        try {
            // Any exception or OutOfMemoryError leaves duration at 0.0, which also rules out the
            // source copy below.
            duration = BookStore.trimAndSaveAudio(source, sample);
        } catch (Exception | OutOfMemoryError unused) {
        }
        String path = "";
        // long clips may also keep a copy of the full source
        if (duration >= 6.0 && args.optBoolean("full")) {
            String extension = FilesKt.getExtension(source);
            // The copy keeps the source's extension in lower case, or uses wav when there is none:
            // Clip.MP3 becomes source.mp3, and a file named clip becomes source.wav.
            String lowerCase = (extension.length() == 0 ? "wav" : extension).toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            File copy = new File(outDir, "source.".concat(lowerCase));
            Object copyResult = copy;
            try {
                // Overwrites any earlier copy; a failure becomes a Result failure, so path stays
                // empty.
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
        MainThread.runOnMain(new VoiceImportTask(this.failure, duration, outDir, mainActivity, this.callbackId, fileName, args, sample, path));
    }
}
