/*
 * Handles the exit of a helper process, whose handle is held in the shared ref. A nonzero kind
 * only passes a kind 0 copy with the same ref to MainThread.runOnMain. Kind 0 resets HelperProcess
 * state if that process is still the current helper, reports an interrupted job as failed unless a
 * stop was requested, starts a new process when work is queued, and refreshes the busy state.
 */
package app.audio;


import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;

public final class HelperExitCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final kotlin.jvm.internal.Ref.ObjectRef ref;

    public HelperExitCallback(kotlin.jvm.internal.Ref.ObjectRef ref, int kind) {
        super(0);
        this.kind = kind;
        this.ref = ref;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Only react when the exited process is still the current helper.
                if ((Process) this.ref.element == HelperProcess.process) {
                    HelperProcess.process = null;
                    HelperProcess.ready = false;
                    boolean wasStopping = HelperProcess.stopping;
                    HelperProcess.stopping = false;
                    JSONObject running = HelperProcess.current;
                    if (running != null) {
                        HelperProcess.current = null;
                        // A requested stop suppresses the failure event, and the stopping flag is
                        // cleared either way.
                        if (!wasStopping) {
                            kotlin.jvm.functions.Function1 eventSink = HelperProcess.eventSink;
                            if (eventSink != null) {
                                eventSink.invoke(JsonExtensionsKt.jsonObjectOf(new kotlin.Pair("event", "text"), new kotlin.Pair("kind", "done"), new kotlin.Pair("id", JsonExtensionsKt.getStringOrEmpty(running, "id")), new kotlin.Pair("ok", Boolean.FALSE), new kotlin.Pair("error", "helper stopped"), new kotlin.Pair("cmd", JsonExtensionsKt.getStringOrEmpty(running, "cmd"))));
                            }
                        }
                    }
                    // Queued work gets a new helper process at once instead of waiting for another
                    // request.
                    if (!HelperProcess.queue.isEmpty()) {
                        HelperProcess.startProcess();
                    }
                    HelperProcess.updateBusy();
                }
                break;
            default:
                // The copy shares ref, so it compares the same process once it runs.
                MainThread.runOnMain(new HelperExitCallback(this.ref, 0));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
