package app.audio;

import android.os.Handler;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;

public final class HelperExitCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final kotlin.jvm.internal.Ref.ObjectRef ref;

    public HelperExitCallback(kotlin.jvm.internal.Ref.ObjectRef ref, int i) {
        super(0);
        this.kind = i;
        this.ref = ref;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Only react when the exited process is still the current helper.
                kotlin.jvm.functions.Function1 eventSink = HelperProcess.eventSink;
                if ((Process) this.ref.element == HelperProcess.process) {
                    HelperProcess.process = null;
                    HelperProcess.ready = false;
                    boolean z = HelperProcess.stopping;
                    HelperProcess.stopping = false;
                    JSONObject jSONObject = HelperProcess.current;
                    if (jSONObject != null) {
                        HelperProcess.current = null;
                        if (!z) {
                            kotlin.jvm.functions.Function1 eventSink2 = HelperProcess.eventSink;
                            if (eventSink2 != null) {
                                eventSink2.invoke(JsonExtensionsKt.jsonObjectOf(new kotlin.Pair("event", "text"), new kotlin.Pair("kind", "done"), new kotlin.Pair("id", JsonExtensionsKt.getStringOrEmpty(jSONObject, "id")), new kotlin.Pair("ok", Boolean.FALSE), new kotlin.Pair("error", "helper stopped"), new kotlin.Pair("cmd", JsonExtensionsKt.getStringOrEmpty(jSONObject, "cmd"))));
                            }
                        }
                    }
                    if (!HelperProcess.queue.isEmpty()) {
                        HelperProcess.startProcess();
                    }
                    HelperProcess.updateBusy();
                }
                break;
            default:
                Handler handler = MainThread.mainHandler;
                MainThread.runOnMain(new HelperExitCallback(this.ref, 0));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
