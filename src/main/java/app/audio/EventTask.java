/*
 * Delivers one JSON payload to a listener picked by kind: 0 goes to EventBus.listener, 1 to
 * AudioEncoder.eventSink and any other value to VideoRenderer.overlayDrawer. A null listener drops
 * the payload, and a() returns Z0.e.c in every case.
 */
package app.audio;

import org.json.JSONObject;

import app.core.EventBus;

public final class EventTask extends j1.g_2 implements i1.a_2 {
    public final int kind;
    public final JSONObject payload;

    public EventTask(JSONObject payload, int kind) {
        super(0);
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                i1.l_2 listener = EventBus.listener;
                if (listener != null) {
                    listener.b(this.payload);
                }
                return Z0.e.c;
            case 1:
                i1.l_2 eventSink = AudioEncoder.eventSink;
                if (eventSink != null) {
                    eventSink.b(this.payload);
                }
                return Z0.e.c;
            default:
                i1.l_2 overlay = VideoRenderer.overlayDrawer;
                if (overlay != null) {
                    overlay.b(this.payload);
                }
                return Z0.e.c;
        }
    }
}
