/*
 * Handles the helper process's exit in two steps chosen by mode: mode 1 posts a mode 0 copy to the
 * main thread, and mode 0 resets the manager's state there. The shared holder carries the process
 * this task was made for, so the exit of an older process that has since been replaced is ignored.
 * When a command was in flight and not cancelled, the response sink gets a failed done event for
 * it, and the helper is restarted if commands are still queued.
 */
package app.audio;

import android.os.Handler;

import org.json.JSONObject;

import app.core.L2_2;

public final class ProcessExitTask extends j1.g_2 implements i1.a_2 {
    public final int mode;
    public final j1.l_2 processRef;

    public ProcessExitTask(j1.l_2 state, int mode) {
        super(0);
        this.mode = mode;
        this.processRef = state;
    }

    @Override
    public final Object a() {
        i1.l_2 callbackHolder;
        Z0.a_2[] pairArr;
        switch (this.mode) {
            case 0:
                // Runs on the main thread once the helper process has exited
                j1.l_2 objectHolder = this.processRef;
                // Acts only if the exiting process is still the current one, so a stale exit never
                // clears a newer helper.
                if (objectHolder.f == HelperProcessManager.helperProcess) {
                    HelperProcessManager.helperProcess = null;
                    HelperProcessManager.ready = false;
                    boolean wasCancelled = HelperProcessManager.cancelled;
                    // The flag is consumed here, so it applies to this exit only.
                    HelperProcessManager.cancelled = false;
                    JSONObject command = HelperProcessManager.currentCommand;
                    if (command != null) {
                        HelperProcessManager.currentCommand = null;
                        if (!wasCancelled && (callbackHolder = HelperProcessManager.responseSink) != null) {
                            // Reports the lost command as a done text event with ok false, echoing
                            // its id and cmd fields so the listener can match it.
                            pairArr = new Z0.a_2[6];
                            pairArr[0] = new Z0.a_2("event", "text");
                            pairArr[1] = new Z0.a_2("kind", "done");
                            pairArr[2] = new Z0.a_2("id", L2_2.g(command, "id"));
                            pairArr[3] = new Z0.a_2("ok", Boolean.FALSE);
                            pairArr[4] = new Z0.a_2("error", "helper stopped");
                            pairArr[5] = new Z0.a_2("cmd", L2_2.g(command, "cmd"));
                            callbackHolder.b(L2_2.e(pairArr));
                        }
                    }
                    // Restarts only when work is waiting; the new process must still become ready
                    // before dispatch.
                    if (!HelperProcessManager.pending.isEmpty()) {
                        HelperProcessManager.startHelper();
                    }
                    HelperProcessManager.refreshChecking();
                }
                return Z0.e.c;
            default:
                // Hands the exit handling over to the main thread
                Handler handler = MainThread.mainHandler;
                // Mode 0 shares the same holder, so the main-thread step compares against the same
                // process.
                MainThread.runOnMain(new ProcessExitTask(this.processRef, 0));
                return Z0.e.c;
        }
    }
}
