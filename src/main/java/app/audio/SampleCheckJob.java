/*
 * Runs on a worker thread after a voice sample import. It writes a trimmed sample from the source
 * file, may copy the source into the voice folder, and posts a VoiceBakeTask to the main thread
 * with the measured duration and the copy's path. Every outcome reaches VoiceBakeTask: failures
 * show up as a duration of 0 or an empty path.
 */
package app.audio;

import android.os.Handler;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.Locale;

import kotlin.Result;

import org.json.JSONObject;

import app.core.Failures;
import app.core.VoiceStorage;
import app.util.Action;
import app.util.FileUtils;
import app.util.Preconditions;

/** Prepares an imported voice sample off the main thread; for a full import of at
 *  least 6 seconds it also keeps a copy of the source file. The result is handed to
 *  VoiceBakeTask on the main thread. */
public final class SampleCheckJob implements Runnable {
  public final File src;
  public final File sample;
  public final JSONObject args;
  public final File dir;
  public final MainActivity bridge;
  public final Action clearPending;
  public final int req;
  public final String name;

  public SampleCheckJob(File src, File sample, JSONObject args, File dir, MainActivity bridge, Action clearPending, int req, String name) {
    this.src = src;
    this.sample = sample;
    this.args = args;
    this.dir = dir;
    this.bridge = bridge;
    this.clearPending = clearPending;
    this.req = req;
    this.name = name;
  }

  @Override
  public final void run() {
    String version = MainActivity.VERSION;
    File file = this.src;
    Preconditions.checkNotNullParameter("$src", file);
    File sampleFile = this.sample;
    Preconditions.checkNotNullParameter("$sample", sampleFile);
    JSONObject args = this.args;
    Preconditions.checkNotNullParameter("$args", args);
    File folder = this.dir;
    Preconditions.checkNotNullParameter("$dir", folder);
    MainActivity mainActivity = this.bridge;
    Preconditions.checkNotNullParameter("this$0", mainActivity);
    String voiceName = this.name;
    Preconditions.checkNotNullParameter("$name", voiceName);
    // Stays 0.0 if trimming throws or runs out of memory. Because 0 is below the 6-second
    // threshold, this also means the source is not kept.
    double durationSeconds = 0.0;
    try {
      durationSeconds = VoiceStorage.writeTrimmedSample(file, sampleFile);
    } catch (Exception e) {
    } catch (OutOfMemoryError oom) {
    }
    String path = "";
    // The source is kept only when args has full set and the trimmed sample lasts at least 6
    // seconds. A 5.9-second sample sends an empty path.
    if (durationSeconds >= 6.0 && args.optBoolean("full")) {
      String ext = FileUtils.extension(file);
      // Uses the source's own extension, lower-cased with the root locale so the result does not
      // depend on the device language. A file with no extension becomes source.wav, and FOO.MP3
      // becomes source.mp3.
      String lowerCase = (ext.length() == 0 ? "wav" : ext).toLowerCase(Locale.ROOT);
      Preconditions.checkNotNullExpressionValue("toLowerCase(...)", lowerCase);
      File copy = new File(folder, "source.".concat(lowerCase));
      Object result = copy;
      try {
        // If the copy throws, the error is wrapped as a Result failure and mapped to null below. A
        // failed copy therefore leaves path empty instead of ending run.
        FileUtils.copyFile(file, copy, true, 4);
      } catch (Throwable th) {
        result = Failures.createFailure(th);
      }
      File copied = (File) (result instanceof Result.Failure ? null : result);
      String copiedPath = copied != null ? copied.getPath() : null;
      if (copiedPath != null) {
        path = copiedPath;
      }
    }
    Handler mainHandler = EventBus.mainHandler;
    // clearPending, req and name pass through unchanged to the main-thread step.
    EventBus.runOnMain(new VoiceBakeTask(clearPending, durationSeconds, folder, mainActivity, req, voiceName, args, sampleFile, path));
  }
}
