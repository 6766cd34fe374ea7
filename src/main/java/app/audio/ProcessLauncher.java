/*
 * Starts an external executable as a child process and hands its running process to two background
 * threads. A null return means the file does not exist or starting it failed.
 */
package app.audio;

import kotlin.collections.CollectionsKt;
import java.io.File;
import java.util.List;
import java.util.Map;

import app.process.ProcessTask;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public abstract class ProcessLauncher {
  public static final Lazy threadCount = LazyKt.lazy(AppTask.THREAD_COUNT);

  /**
   * Runs file with args as its arguments, from the file's own directory. Returns null if the file
   * is missing or starting throws.
   */
  public static Process launch(File file, List args, Function1 onLine, Function0 onExit) {
    if (!file.exists()) {
      return null;
    }
    Process process = null;
    try {
      // The command is the absolute path followed by args. stderr is kept separate from stdout.
      ProcessBuilder builder = new ProcessBuilder(CollectionsKt.plus(CollectionsKt.listOf(file.getAbsolutePath()), args)).directory(file.getParentFile()).redirectErrorStream(false);
      Map<String, String> environment = builder.environment();
      File parentFile = file.getParentFile();
      // The executable's own directory goes on the library search path, so shared libraries beside
      // it can be loaded.
      environment.put("LD_LIBRARY_PATH", parentFile.getAbsolutePath());
      Process started = builder.start();
      // One thread gets the onLine and onExit callbacks. The other gets the file and the process.
      new Thread(new BackgroundWorker(started, onLine, onExit)).start();
      new Thread(new ProcessTask(1, file, started)).start();
      process = started;
    } catch (Exception unused) {
    }
    return process;
  }
}
