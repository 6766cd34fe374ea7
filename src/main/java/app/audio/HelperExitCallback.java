package app.audio;

import android.os.Handler;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;

public final class HelperExitCallback extends j1.g_2 implements i1.a_2 {
    public final int kind;
    public final j1.l_2 ref;

    public HelperExitCallback(j1.l_2 ref, int i) {
        super(0);
        this.kind = i;
        this.ref = ref;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                // Only react when the exited process is still the current helper.
                i1.l_2 eventSink = HelperProcess.eventSink;
                if ((Process) this.ref.f == HelperProcess.process) {
                    HelperProcess.process = null;
                    HelperProcess.ready = false;
                    boolean z = HelperProcess.stopping;
                    HelperProcess.stopping = false;
                    JSONObject jSONObject = HelperProcess.current;
                    if (jSONObject != null) {
                        HelperProcess.current = null;
                        if (!z) {
                            i1.l_2 eventSink2 = HelperProcess.eventSink;
                            if (eventSink2 != null) {
                                eventSink2.b(JsonExtensionsKt.jsonObjectOf(new Z0.a_2("event", "text"), new Z0.a_2("kind", "done"), new Z0.a_2("", JsonExtensionsKt.getStringOrEmpty(jSONObject, "")), new Z0.a_2("", Boolean.FALSE), new Z0.a_2("error", "helper stopped"), new Z0.a_2("cmd", JsonExtensionsKt.getStringOrEmpty(jSONObject, "cmd"))));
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
        return Z0.e.c;
    }
}
