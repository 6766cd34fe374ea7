/*
 * Manages one external speech process per engine and feeds it JSON commands one at a time from a
 * queue; two instances exist, "studio" and "fast". enqueue adds commands and launches the process
 * when a model is set. sendNext acts only in the ready state, moves the next eligible command into
 * currentCommand and runs it on a new thread. Events go to listener tagged with the engine name,
 * and notifyStatus publishes through SelectionUpdate whether the engine has work. The handlers
 * given to ProcessLauncher learn their process through a shared box that is filled after launch.
 */
package app.audio;

import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.text.Charsets;
import app.audio2.JsonExtensionsKt;
import app.audio2.SharedFlags;

public final class VoiceEngine {
    public static final VoiceEngine STUDIO = new VoiceEngine("studio");
    public static final VoiceEngine FAST = new VoiceEngine("fast");
    public final String engineName;
    /**
     * The studio engine passes this pair as --model and --s3gen-gguf; the fast engine uses
     * modelDir and the optional arModelDir instead.
     */
    public Pair<String, String> model;
    public String modelDir;
    public String arModelDir;
    public Function1 listener;
    public Process process;
    public String state = "stopped";
    /**
     * destroyProcess sets this flag while a process is being taken down; shutdown clears it again
     * itself.
     */
    public boolean stopping;
    public JSONObject currentCommand;
    public final ArrayList<JSONObject> queue = new ArrayList<>();
    public boolean paused;
    public int restartCount;
    public final HashSet<String> ignoredIds = new HashSet<>();
    /**
     * Holds the ids of commands dropped from a ready fast process; shutdown clears it along with
     * ignoredIds.
     */
    public final HashSet<String> finishedIds = new HashSet<>();
    public String label;

    public VoiceEngine(String engineName) { this.engineName = engineName; }

    public final String getState() { return state; }

    /**
     * Studio needs the path pair, and fast needs only its model directory.
     */
    public final boolean hasModel() { return Intrinsics.areEqual(engineName, "fast") ? modelDir != null : model != null; }

    public final void enqueue(List<JSONObject> commands, boolean front) {
        // Once SharedFlags.shuttingDown is set (the app is being torn down), every command gets an
        // immediate "engine stopped" error and nothing is queued. An empty "cmd" is reported as "synth".
        if (SharedFlags.shuttingDown) {
            for (JSONObject command : commands) emit(JsonExtensionsKt.jsonObjectOf(
                new Pair<>("event", "voice"),
                new Pair<>("state", "error"),
                new Pair<>("id", JsonExtensionsKt.getStringOrEmpty(command, "id")),
                new Pair<>("error", "engine stopped"),
                new Pair<>("cmd", JsonExtensionsKt.getStringOrEmpty(command, "cmd").length() == 0 ? "synth" : JsonExtensionsKt.getStringOrEmpty(command, "cmd")),
                new Pair<>("stopped", true)));
            return;
        }
        // With front set, the commands go ahead of all queued ones and keep their given order.
        if (front) queue.addAll(0, commands); else queue.addAll(commands);
        // startProcess returns at once when a process exists or no model is set, so sendNext may
        // then only refresh the status.
        startProcess();
        sendNext();
    }

    public final void cancel(List<String> ids) {
        if (ids != null) {
            Set<String> idSet = CollectionsKt.toSet(ids);
            CollectionsKt.removeAll(queue, new DispatchFunction(4, idSet));
            // A running command named in ids is completed as well. With null ids the whole queue
            // is dropped and the hold is lifted.
            if (currentCommand != null && idSet.contains(JsonExtensionsKt.getStringOrEmpty(currentCommand, "id"))) {
               completeCurrent();
            }
         } else {
            queue.clear();
            paused = false;
            if (currentCommand != null) {
               completeCurrent();
            }
         }
         notifyStatus();
    }

    public final void completeCurrent() {
        // Only a fast engine that is ready with a live process can drop one command and move on.
        // Otherwise the process is destroyed to abandon the command.
        if (!Intrinsics.areEqual(engineName, "fast") || !Intrinsics.areEqual(state, "ready") || process == null) {
            currentCommand = null;
            destroyProcess();
            return;
        }
        // Callers reach this point only with a current command, and a null one throws here.
        Intrinsics.checkNotNull(currentCommand);
        finishedIds.add(JsonExtensionsKt.getStringOrEmpty(currentCommand, "id"));
        currentCommand = null;
        sendNext();
     }

    public final void startProcess() {
        // At most one process runs per engine.
        if (process != null) return;
        List<String> args;
        if (Intrinsics.areEqual(engineName, "fast")) {
            String dir = modelDir;
            if (dir == null) return;
            // The fast engine runs with --model-dir D --threads N, followed by --ar-model-dir A
            // when that folder is set.
            List<String> baseArgs = CollectionsKt.listOf(new String[]{"--model-dir", dir, "--threads", String.valueOf(((Number) ProcessLauncher.threadCount.getValue()).intValue())});
            String arDir = arModelDir;
            args = CollectionsKt.plus(baseArgs, arDir != null ? CollectionsKt.listOf(new String[]{"--ar-model-dir", arDir}) : EmptyList.INSTANCE);
        } else {
            Pair<String, String> pair = model;
            if (pair == null) return;
            args = CollectionsKt.listOf(new String[]{"--model", pair.getFirst(), "--s3gen-gguf", pair.getSecond(), "--serve", "--threads", String.valueOf(((Number) ProcessLauncher.threadCount.getValue()).intValue())});
        }
         // Filled in once the process exists, so the handlers can tell which process they belong to.
         ObjectRef box = new ObjectRef();
         // The binary under Storage.root is chosen by engine name.
         Process started = ProcessLauncher.launch(new File(Storage.root, Intrinsics.areEqual(engineName, "fast") ? "libkbfast.so" : "libkbvoice.so"), args,
            new KeyedLambda(3, this, box),
            new EngineStopHandler(this, box, 1));
         box.element = started;
         // A failed launch leaves process null and sets state to error, which makes notifyStatus
         // report the engine as not busy.
         if (started == null) {
            state = "error";
            emit(JsonExtensionsKt.jsonObjectOf(new Pair<>("event", "voiceEngine"), new Pair<>("state", "error"), new Pair<>("error", "start")));
            notifyStatus();
            return;
         } else {
            process = started;
            state = "loading";
            emit(JsonExtensionsKt.jsonObjectOf(new Pair<>("event", "voiceEngine"), new Pair<>("state", "loading")));
            return;
         }
      }

    public final void shutdown() {
        stopping = true;
        // Every pending command, the running one first, gets an "engine stopped" error before the
        // queue is cleared.
        for (JSONObject command : (List<JSONObject>) CollectionsKt.plus(currentCommand != null ? CollectionsKt.listOf(currentCommand) : EmptyList.INSTANCE, queue)) {
            emit(JsonExtensionsKt.jsonObjectOf(
               new Pair<>("event", "voice"),
               new Pair<>("state", "error"),
               new Pair<>("id", JsonExtensionsKt.getStringOrEmpty(command, "id")),
               new Pair<>("error", "engine stopped"),
               new Pair<>("cmd", JsonExtensionsKt.getStringOrEmpty(command, "cmd").length() == 0 ? "synth" : JsonExtensionsKt.getStringOrEmpty(command, "cmd")),
               new Pair<>("stopped", true)));
         }

         queue.clear();
         currentCommand = null;
         MainThread.runOnMain(new SelectionUpdate(Intrinsics.areEqual(engineName, "fast") ? "narrating-fast" : "narrating", false));

        // Asks the process to quit with a JSON line, then destroys it anyway; write errors are
        // ignored because destroy follows.
        try {
            if (process != null) {
                OutputStream outputStream = process.getOutputStream();
                if (outputStream != null) {
                    byte[] bytes = "{\"cmd\":\"quit\"}\n".getBytes(Charsets.UTF_8);
                    outputStream.write(bytes);
                }
            }
            if (process != null) {
                OutputStream outputStream2 = process.getOutputStream();
                if (outputStream2 != null) {
                    outputStream2.flush();
                }
            }
        } catch (Exception unused) {
        }
        if (process != null) {
            process.destroy();
        }
        process = null;
        stopping = false;
        paused = false;
        finishedIds.clear();
        ignoredIds.clear();
        state = "stopped";
    }

    public final void sendNext() {
        // The status is refreshed first, even when nothing is sent.
        notifyStatus();
        Process proc = process;
        if (proc == null) return;
        // One command runs at a time, and only in the ready state.
        if (!Intrinsics.areEqual(state, "ready") || currentCommand != null || queue.isEmpty()) return;
        int removeAtIndex = 0;
        // While on hold, only "bake" commands and commands marked "always" may run.
        if (paused) {
            // Paused with [synth a, bake b, synth c] queued, b is sent; with no bake or always
            // entry, nothing is sent.
            removeAtIndex = -1;
            int nextIndex = 0;
            for (JSONObject command : queue) {
                if (JsonExtensionsKt.getStringOrEmpty(command, "cmd").equals("bake") || JsonExtensionsKt.getBooleanOr(command, "always", false)) {
                    removeAtIndex = nextIndex;
                    break;
                }
                nextIndex++;
            }
            if (removeAtIndex < 0) return;
        }
        JSONObject command = queue.remove(removeAtIndex);
        currentCommand = command;
        MainThread.runOnMain(new SelectionUpdate(Intrinsics.areEqual(engineName, "fast") ? "narrating-fast" : "narrating", true));
        emit(JsonExtensionsKt.jsonObjectOf(
                new Pair<>("event", "voice"),
                new Pair<>("state", "start"),
                new Pair<>("id", JsonExtensionsKt.getStringOrEmpty(command, "id")))
        );
        // The command runs on its own thread against the process captured above.
        new Thread(new BackgroundWorker(proc, command, this, 5)).start();
    }

    /**
     * Puts the queue on hold: the running command finishes, and after it only "bake" commands
     * and commands marked "always" are sent until paused is cleared. The busy flag is refreshed,
     * so queued work alone no longer keeps the engine busy.
     */
    public final void pause() {
        paused = true;
        notifyStatus();
    }

    /**
     * Called after a model group was removed. A model folder that no longer exists is dropped, and
     * a running process is stopped; the exit handler starts a fresh one with the current folders
     * if work is queued.
     */
    public final void reload() {
        if (modelDir != null && !new File(modelDir).exists()) modelDir = null;
        if (arModelDir != null && !new File(arModelDir).exists()) arModelDir = null;
        // Resetting restartCount gives the next process a fresh count.
        restartCount = 0;
        stopIfRunning();
    }

    public final void stopIfRunning() {
        if (process == null) return;
        // Unlike shutdown, this leaves the queue, currentCommand and state untouched.
        destroyProcess();
    }

    public final void destroyProcess() {
        stopping = true;
        if (process != null) {
            process.destroy();
        }
    }

    public final void emit(JSONObject msg) {
        try {
            Function1 sink = listener;
            // Without a listener, events are dropped.
            if (sink == null) return;
            // JSONObject.put returns the same object, so the caller's message also gains the
            // engine tag.
            JSONObject tagged = msg.put("engine", engineName);
            sink.invoke(tagged);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void notifyStatus() {
        String work = Intrinsics.areEqual(engineName, "fast") ? "narrating-fast" : "narrating";
        boolean active;
        if (hasModel() && !Intrinsics.areEqual(state, "error")) {
            active = true;
            // The engine is busy only with a model and no error, and then only with a running
            // command or queued work while not paused. Paused with 3 queued and nothing running
            // reports false.
            if (currentCommand == null && (queue.isEmpty() || paused)) {
                active = false;
            }
        } else {
            active = false;
        }
        MainThread.runOnMain(new SelectionUpdate(work, active));
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
