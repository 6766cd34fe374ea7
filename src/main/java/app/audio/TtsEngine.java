/*
 * Drives one external engine process per instance. enqueue adds JSON commands and launches the
 * process. startNext hands one command at a time to a worker thread, and only in the ready state.
 * The launcher callbacks (LineHandler for output, EngineStopAction for exit) share this object's
 * fields. Events go through send to the listener, tagged with mode, and ActiveItems' narrating
 * flags track whether work is pending.
 */
package app.audio;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.text.Charsets;

import org.json.JSONObject;

import app.core.JsonUtils;
import app.util.CallbackHolder;
import app.util.ListDefaults;
import app.util.ListMutator;
import app.util.ListOps;
import app.util.ListUtils;
import app.util.ObjectHolder;
import app.util.Preconditions;

/** One voice engine ("studio" or "fast"): runs a native engine process, feeds it
 *  queued JSON commands one at a time and reports progress as events. */
public final class TtsEngine {
  /**
   * Two shared instances, one per mode. Any mode other than fast takes the studio path in
   * startProcess and in the other branches.
   */
  public static final TtsEngine studioEngine = new TtsEngine("studio");
  public static final TtsEngine fastEngine = new TtsEngine("fast");
  public final String mode;
  public String state;
  public Process process;
  public Pair voiceModel;
  public String modelDir;
  public String refModelDir;
  /**
   * The command now in progress, or null. At most one command is in progress at a time.
   */
  public JSONObject current;
  public final ArrayList queue;
  /**
   * While true, only bake commands or ones flagged always are dispatched, and held-back items do
   * not count as narrating work.
   */
  public boolean deferBake;
  public boolean stopping;
  public int restartCount;
  public CallbackHolder listener;
  /**
   * Ids that have already crashed the engine once. A second crash on the same id fails it instead
   * of retrying.
   */
  public final HashSet failedIds;
  /**
   * Ids of items abandoned on a ready fast engine without restarting its process.
   */
  public final HashSet doneIds;
  public String lastNote;

  public TtsEngine(String mode) {
    this.mode = mode;
    this.state = "stopped";
    this.queue = new ArrayList();
    this.failedIds = new HashSet();
    this.doneIds = new HashSet();
  }

  /**
   * A null list clears the whole queue and deferBake and skips any current item. Otherwise the
   * queue is mutated with the set of given ids, and the current item is skipped if its id is in
   * that set.
   */
  public final void removeQueued(List list) {
    ArrayList pending = this.queue;
    if (list != null) {
      Set set = ListOps.toSet(list);
      ListMutator.mutate(pending, new MappedFunction(4, set));
      JSONObject item = this.current;
      if (item != null && set.contains(JsonUtils.getString(item, "id"))) {
        skipCurrent();
      }
    } else {
      pending.clear();
      this.deferBake = false;
      if (this.current != null) {
        skipCurrent();
      }
    }
    updateNarrationFlag();
  }

  /**
   * On a ready fast engine with a process, the current item is abandoned in place: its id goes
   * into doneIds and the next command starts on the same process. In every other case stopping is
   * set and the process is destroyed, so the exit handler treats the exit as requested and does
   * not count a crash.
   */
  public final void skipCurrent() {
    if (Preconditions.areEqual(this.mode, "fast") && Preconditions.areEqual(this.state, "ready") && this.process != null) {
      HashSet skipped = this.doneIds;
      JSONObject item = this.current;
      Preconditions.checkNotNull(item);
      skipped.add(JsonUtils.getString(item, "id"));
      this.current = null;
      startNext();
      return;
    }
    this.current = null;
    this.stopping = true;
    Process process = this.process;
    if (process != null) {
      process.destroy();
    }
  }

  /**
   * front=true puts the whole list ahead of existing items and keeps its order. startProcess does
   * nothing if a process exists, and startNext waits for ready, so enqueue during loading only
   * queues.
   */
  public final void enqueue(List list, boolean front) {
    ArrayList pending = this.queue;
    if (front) {
      pending.addAll(0, list);
    } else {
      pending.addAll(list);
    }
    startProcess();
    startNext();
  }

  public final void startProcess() {
    List list;
    String libName;
    if (this.process != null) {
      return;
    }
    String engineMode = this.mode;
    if (Preconditions.areEqual(engineMode, "fast")) {
 // The fast engine needs modelDir and adds --ar-model-dir only when refModelDir is set. Without
 // modelDir, nothing launches and state is unchanged.
 String dir = this.modelDir; if (dir == null) { return; } List baseArgs = ListUtils.listOf(new String[]{"--model-dir", dir, "--threads", String.valueOf(((Number) ProcessLauncher.threadCount.get()).intValue())}); String refDir = this.refModelDir; List fullArgs = ListOps.plus(baseArgs, refDir != null ? ListUtils.listOf(new String[]{"--ar-model-dir", refDir}) : ListDefaults.EMPTY); libName = "libkbfast.so"; list = fullArgs;
}
 else {
 // The studio engine needs voiceModel, whose first value goes to --model and second to
 // --s3gen-gguf. Both modes take the thread count from ProcessLauncher.threadCount.
 Pair pair = this.voiceModel; if (pair == null) { return; } list = ListUtils.listOf(new String[]{"--model", (String) pair.getFirst(), "--s3gen-gguf", (String) pair.getSecond(), "--serve", "--threads", String.valueOf(((Number) ProcessLauncher.threadCount.get()).intValue())}); libName = "libkbvoice.so";
}
    // The callbacks must be built before the process exists, so the holder is created empty and
    // filled after launch. That lets the exit handler compare its process with the engine's.
    ObjectHolder holder = new ObjectHolder(0);
    Process launchProcess =
        ProcessLauncher.launchProcess(
            new File(WorkDir.dir, libName), list, new LineHandler(3, this, holder), new EngineStopAction(this, holder, 1));
    holder.value = launchProcess;
    if (launchProcess == null) {
 // A failed launch sets error and reports a start failure. Queued items stay in the queue.
 this.state = "error"; send(JsonUtils.objectOf(new Pair("event", "voiceEngine"), new Pair("state", "error"), new Pair("error", "start"))); updateNarrationFlag(); return;
}
    this.process = launchProcess;
    this.state = "loading";
    send(JsonUtils.objectOf(new Pair("event", "voiceEngine"), new Pair("state", "loading")));
  }

  public final boolean isModelReady() {
    String engineMode = this.mode;
    return Preconditions.areEqual(engineMode, "fast") ? this.modelDir != null : this.voiceModel != null;
  }

  public final String getState() {
    return this.state;
  }

  public final void startNext() {
    updateNarrationFlag();
    Process process = this.process;
    if (process == null) {
      return;
    }
    if (Preconditions.areEqual(this.state, "ready") && this.current == null) {
      ArrayList pending = this.queue;
      if (!pending.isEmpty()) {
        int index = 0;
        if (this.deferBake) {
          // While deferBake is set, only "bake" commands and ones marked "always" are taken.
          index = -1;
          int i = 0;
          for (Object obj : pending) {
            JSONObject candidate = (JSONObject) obj;
            if (JsonUtils.getString(candidate, "cmd").equals("bake") || JsonUtils.getBoolean(candidate, "always", false)) {
              index = i;
              break;
            }
            i++;
          }
        }
        if (index < 0) {
          return;
        }
        Object removed = pending.remove(index);
        Preconditions.checkNotNullExpressionValue("removeAt(...)", removed);
        JSONObject next = (JSONObject) removed;
        this.current = next;
        HashSet active = ActiveItems.items;
        ActiveItems.setUpdate(Preconditions.areEqual(this.mode, "fast") ? "narrating-fast" : "narrating", true);
        send(JsonUtils.objectOf(new Pair("event", "voice"), new Pair("state", "start"), new Pair("id", JsonUtils.getString(next, "id"))));
        // The command is handled on a new thread, given the process, the command and this engine,
        // so startNext returns at once.
        new Thread(new BackgroundJob(process, next, this, 4)).start();
      }
    }
  }

  /**
   * JSONObject.put changes the caller's object in place, adding engine=mode before the listener
   * sees it. With no listener, the event is dropped untagged. Any exception is rethrown unchecked.
   */
  public final void send(JSONObject json) {
    try {
      CallbackHolder callbackHolder = this.listener;
      if (callbackHolder != null) {
        JSONObject tagged = json.put("engine", this.mode);
        Preconditions.checkNotNullExpressionValue("put(...)", tagged);
        callbackHolder.invoke(tagged);
      }
    }
    catch (Throwable th) {
      throw rethrow(th);
    }
  }

  /**
   * Sets stopping, empties the queue, writes and flushes a quit line, ignores any I/O error, then
   * destroys the process. Because process is set to null here, the exit handler later finds no
   * match and ignores that exit.
   */
  public final void shutdown() {
    stopping = true;
    queue.clear();
    current = null;
    HashSet active = ActiveItems.items;
    String name = Preconditions.areEqual(mode, "fast") ? "narrating-fast" : "narrating";
    EventBus.runOnMain(new ActiveItemUpdate(name, false));
    try {
      Process running = process;
      if (running != null) {
        OutputStream out = running.getOutputStream();
        if (out != null) {
          byte[] bytes = "{\"cmd\":\"quit\"}\n".getBytes(Charsets.UTF_8);
          Preconditions.checkNotNullExpressionValue("getBytes(...)", bytes);
          out.write(bytes);
        }
      }
      Process runningAgain = process;
      if (runningAgain != null) {
        OutputStream out2 = runningAgain.getOutputStream();
        if (out2 != null) {
          out2.flush();
        }
      }
    }
    catch (Exception e) {}
    Process remaining = process;
    if (remaining != null) {
      remaining.destroy();
    }
    process = null;
  }

  public final void updateNarrationFlag() {
 HashSet active = ActiveItems.items; boolean narrating;
 // False in the error state. Otherwise true when an item is running, or when the queue has work
 // and deferBake is off.
 String name = mode; if (Preconditions.areEqual(name, "fast")) { name = "narrating-fast"; } else { name = "narrating"; } if (!Preconditions.areEqual(state, "error")) { if (current == null && (queue.isEmpty() || deferBake)) { narrating = false; } else { narrating = true; } } else { narrating = false; } ActiveItems.setUpdate(name, narrating);
  }

  /**
   * Throws any Throwable, including checked ones, without declaring it, by casting it to the
   * unchecked type parameter.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
    throw (T) th;
  }
}
