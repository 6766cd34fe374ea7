/*
 * Keeps one external helper process and feeds it JSON commands one at a time from a static queue.
 * enqueue adds a command, launches the helper if none runs and calls processNext, which hands the
 * head of the queue to a ProcessTask thread only when the helper is ready and no command is
 * current. cancel drops queued commands by id and kills the helper if the running command matches.
 * stop reports every pending command as failed through eventSink, asks the helper to quit and
 * destroys it. cancel, enqueue and stop publish a busy flag to the main thread.
 */
package app.audio;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;
import app.audio2.SharedFlags;
import app.process.ProcessTask;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import kotlin.Pair;

public abstract class HelperProcess {
    /**
     * Pending commands as JSONObjects, with the head at index 0; processNext takes from the front
     * and enqueue may insert there.
     */
    public static final ArrayList queue;
    /**
     * Null when no helper runs; startProcess launches one only while this is null, and stop resets
     * it to null.
     */
    public static Process process;
    /**
     * Receives the failure "done" events built here; while it is null those events are dropped.
     */
    public static Function1 eventSink;
    /**
     * The command handed to the helper and not yet finished; while it is non-null, processNext
     * sends nothing else.
     */
    public static JSONObject current;
    /**
     * processNext sends nothing while this is false, and every path in this class only sets it to
     * false.
     */
    public static boolean ready;
    /**
     * Raised when the helper is killed on purpose by cancel or stop; only stop lowers it again,
     * after destroying the process.
     */
    public static boolean stopping;

    static {
        ArrayList<?> arrayList = new ArrayList<>();
        queue = arrayList;
    }

    /**
     * Queued commands are dropped as matched by DispatchFunction(1, id). The helper is killed when
     * the current command's id starts with the given id, case-sensitive, so "job1" also matches
     * "job12". A null id clears the whole queue and kills the helper if anything runs. No failure
     * event is sent for the killed command.
     */
    public static final void cancel(String id) {
        if (id != null) {
            CollectionsKt.removeAll(queue, new DispatchFunction(1, id));
            JSONObject running = current;
            if (running != null && StringsKt.startsWith(JsonExtensionsKt.getStringOrEmpty(running, "id"), id, false)) {
                current = null;
                stopping = true;
                // The killed helper takes no more jobs: the next one waits for its exit, which
                // starts a fresh helper.
                ready = false;
                Process helper = process;
                if (helper != null) {
                    helper.destroy();
                }
            }
        } else {
            queue.clear();
            if (current != null) {
                current = null;
                stopping = true;
                ready = false;
                Process helper = process;
                if (helper != null) {
                    helper.destroy();
                }
            }
        }
        // Runs on both paths, so the busy flag follows the shortened queue even when nothing was
        // killed.
        updateBusy();
    }

    /**
     * While SharedFlags.shuttingDown is set, nothing is queued or launched. The caller gets an immediate
     * failed "done" event, and gets nothing if no sink is set. When atFront is true, the command goes to
     * the front of the queue.
     */
    public static final void enqueue(JSONObject command, boolean atFront) {
        if (SharedFlags.shuttingDown) {
            Function1 sink = eventSink;
            if (sink != null) {
                Pair[] pairArr = new Pair[6];
                pairArr[0] = new Pair("event", "text");
                pairArr[1] = new Pair("kind", "done");
                String id = JsonExtensionsKt.getStringOrEmpty(command, "id");
                pairArr[2] = new Pair("id", id);
                pairArr[3] = new Pair("ok", false);
                pairArr[4] = new Pair("error", "helper stopped");
                String cmd = JsonExtensionsKt.getStringOrEmpty(command, "cmd");
                pairArr[5] = new Pair("cmd", cmd);

                sink.invoke(JsonExtensionsKt.jsonObjectOf(pairArr));
            }
            return;
        }
        if (atFront) {
            queue.add(0, command);
        } else {
            queue.add(command);
        }
        // processNext runs even when no helper could be launched; it then returns early and the
        // command stays queued.
        startProcess();
        processNext();
    }

    /**
     * Sends at most one command per call. It returns early when there is no helper, the helper is
     * not ready, a command is current or the queue is empty.
     */
    public static final void processNext() {
        // Busy is published before the checks, so it updates even when nothing can be sent.
        updateBusy();
        Process helper = process;
        if (helper == null) {
            return;
        }
        if (!ready || current != null) {
            return;
        }
        if (queue.isEmpty()) {
            return;
        }
        Object next = queue.remove(0);
        Intrinsics.checkNotNullExpressionValue(next, "removeAt(...)");
        // current is set before the thread starts, so a second processNext call sees it and sends
        // nothing.
        current = (JSONObject) next;
        new Thread(new ProcessTask(2, helper, (JSONObject) next)).start();
    }

    /**
     * If launch returns null, process stays null and the next enqueue tries again.
     */
    public static final void startProcess() {
        if (process != null) {
            return;
        }
        // Both callbacks get the holder before the process exists. holder.element is filled in once
        // launch() returns.
        Ref.ObjectRef holder = new Ref.ObjectRef();

        File file = new File(Storage.root, "libkbtext.so");

        // The helper gets "--threads N", with N read from ProcessLauncher.threadCount, e.g.
        // "--threads 4".
        List args = CollectionsKt.listOf(new String[]{"--threads", String.valueOf(((Number) ProcessLauncher.threadCount.getValue()).intValue())});

        Process launched = ProcessLauncher.launch(file, args,
                new DispatchFunction(2, holder),
                new HelperExitCallback(holder, 1));

        holder.element = launched;
        if (launched == null) {
            return;
        }

        process = launched;
        // A fresh helper starts out not ready, so queued commands wait until ready is set true.
        ready = false;
    }

    /**
     * The running command is failed first, then each queued one in order; events are built only
     * when a sink is set, but the queue is cleared either way.
     */
    public static final void stop() {
        JSONObject running = current;
        List runningList = running != null ? CollectionsKt.listOf(running) : CollectionsKt.emptyList();
        // Every pending and running command is reported as failed.
        Iterator it = ((ArrayList) CollectionsKt.plus(runningList, queue)).iterator();
        while (it.hasNext()) {
            JSONObject command = (JSONObject) it.next();
            Function1 sink = eventSink;
            if (sink != null) {

                Pair[] pairArr = new Pair[6];

                pairArr[0] = new Pair("event", "text");
                pairArr[1] = new Pair("kind", "done");
                String id = JsonExtensionsKt.getStringOrEmpty(command, "id");

                pairArr[2] = new Pair("id", id);
                pairArr[3] = new Pair("ok", false);
                pairArr[4] = new Pair("error", "helper stopped");
                String cmd = JsonExtensionsKt.getStringOrEmpty(command, "cmd");

                pairArr[5] = new Pair("cmd", cmd);

                JSONObject event = JsonExtensionsKt.jsonObjectOf(pairArr);
                sink.invoke(event);
            }
        }
        queue.clear();
        // process is set to null at the end, together with lowering stopping, so the next enqueue
        // starts a new helper.
        stopping = true;
        current = null;

        // Busy is cleared directly because current and the queue are now empty.
        MainThread.runOnMain(new SelectionUpdate("checking", false));

        // Ask the helper to quit before the process is destroyed.
        try {
            Process process2 = process;

            if (process2 != null) {

                OutputStream outputStream = process2.getOutputStream();
                if (outputStream != null) {

                    byte[] bytes = "{\"cmd\":\"quit\"}\n".getBytes(Charsets.UTF_8);

                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    outputStream.write(bytes);
                }
            }
            Process process3 = process;
            if (process3 != null) {
                OutputStream outputStream2 = process3.getOutputStream();

                if (outputStream2 != null) {

                    outputStream2.flush();
                }
            }
        } catch (Exception e) {
        }
        Process process4 = process;
        if (process4 != null) {
            process4.destroy();
        }

        process = null;
        stopping = false;
        ready = false;
    }

    public static final void updateBusy() {
        // Busy is true while a command is current or any remain queued, e.g. an empty queue with a
        // running command still reports busy.
        boolean busy = (current == null && queue.isEmpty()) ? false : true;
        MainThread.runOnMain(new SelectionUpdate("checking", busy));
    }
}
