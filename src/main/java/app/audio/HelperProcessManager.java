/*
 * Runs one external helper process from the native library directory and feeds it JSON commands
 * one at a time from a shared queue. enqueue adds a command and starts the process if none is
 * running; dispatchNext hands the head of the queue to a new thread once the process is ready and
 * no command is in flight. cancel drops queued commands and kills the process when the in-flight
 * command matches, setting cancelled so the exit handler in ProcessExitTask reports no failure;
 * that handler restarts the process while work remains. All state is static, and the checking flag
 * in ActiveItems mirrors whether any command is queued or running.
 */
package app.audio;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import tasks.IndexedTask;
import app.core.L2_2;

public abstract class HelperProcessManager {
    public static i1.l_2 responseSink;
    /**
     * Non-null while a helper runs; cleared by shutdown or by the exit handler.
     */
    public static Process helperProcess;
    public static boolean ready;
    /**
     * The command sent to the helper and not yet finished; dispatchNext sends nothing while it is
     * set, so at most one is in flight.
     */
    public static JSONObject currentCommand;
    /**
     * Set when the process is killed on purpose, so the exit handler does not report the in-flight
     * command as failed.
     */
    public static boolean cancelled;
    public static final ArrayList pending = new ArrayList();

    public static void cancel(final String id) {
        if (id != null) {
            // Filters queued commands with a function built from id, then checks the in-flight
            // command by its id field.
            a1.n_2.g(pending, new MappedFunction(1, id));
            JSONObject jSONObject = currentCommand;
            if (jSONObject != null && r1.q_2.i(L2_2.g(jSONObject, "id"), id)) {
                currentCommand = null;
                cancelled = true;
                Process process = helperProcess;
                if (process != null) {
                    process.destroy();
                }
            }
        } else {
            // A null id cancels everything: the whole queue and any in-flight command.
            pending.clear();
            if (currentCommand != null) {
                currentCommand = null;
                cancelled = true;
                Process process2 = helperProcess;
                if (process2 != null) {
                    process2.destroy();
                }
            }
        }
        // Recomputed after cancelling so the checking flag drops once nothing remains.
        refreshChecking();
    }

    public static void enqueue(JSONObject cmd, boolean priority) {
        if (priority) {
            // Priority commands go to the front and run next, but never preempt the command in
            // flight.
            pending.add(0, cmd);
        } else {
            pending.add(cmd);
        }
        startHelper();
        dispatchNext();
    }

    public static void startHelper() {
        if (helperProcess != null) {
            return;
        }
        j1.l_2 objectHolder = new j1.l_2(0);
        Z0.c_2 defaultConfig = ProcessLauncher.threadCount;
        Process launchProcess = ProcessLauncher.launchProcess(new File(NativeLibDir.dir, "libkbtext.so"), a1.h_2.c(new String[]{"--threads", String.valueOf(((Number) ProcessLauncher.threadCount.a()).intValue())}), new MappedFunction(2, objectHolder), new ProcessExitTask(objectHolder, 1));
        // The holder receives the process only after launch, giving the output and exit callbacks,
        // built before the process existed, a way to tell which process they belong to.
        objectHolder.f = launchProcess;
        // A failed launch leaves helperProcess null, so a later call tries to start it again.
        if (launchProcess == null) {
            return;
        }
        helperProcess = launchProcess;
        // A new process starts not ready, and dispatchNext sends nothing until ready is set.
        ready = false;
    }

    public static void dispatchNext() {
        refreshChecking();
        Process process = helperProcess;
        if (process == null) {
            return;
        }
        if (ready && currentCommand == null && !pending.isEmpty()) {
            Object next = pending.remove(0);
            j1.f_2.d("removeAt(...)", next);
            JSONObject command = (JSONObject) next;
            // Set before the thread starts, so another dispatchNext call cannot send a second
            // command meanwhile.
            currentCommand = command;
            new Thread(new IndexedTask(4, process, command)).start();
        }
    }

    public static void shutdown() {
        pending.clear();
        cancelled = true;
        currentCommand = null;
        HashSet checking = ActiveItems.items;
        // Posts the checking flag off on the main thread rather than calling refreshChecking
        // directly.
        MainThread.runOnMain(new SetUpdateTask("checking", false));
        try {
            Process process = helperProcess;
            if (process != null) {
                OutputStream outputStream = process.getOutputStream();
                if (outputStream != null) {
                    // Asks the helper to quit with a newline-terminated JSON command, then
                    // destroys it anyway; write errors are ignored.
                    byte[] bytes = "{\"cmd\":\"quit\"}\n".getBytes(r1.a_2.a);
                    j1.f_2.d("getBytes(...)", bytes);
                    outputStream.write(bytes);
                }
            }
            Process process2 = helperProcess;
            if (process2 != null) {
                OutputStream outputStream2 = process2.getOutputStream();
                if (outputStream2 != null) {
                    outputStream2.flush();
                }
            }
        } catch (Exception e) {
        }
        Process process3 = helperProcess;
        if (process3 != null) {
            process3.destroy();
        }
        helperProcess = null;
    }

    public static void refreshChecking() {
        HashSet checking = ActiveItems.items;
        ActiveItems.setActive("checking", currentCommand != null || !pending.isEmpty());
    }
}
