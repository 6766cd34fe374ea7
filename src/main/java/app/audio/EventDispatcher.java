/*
 * Runs one of three jobs when a(), chosen by kind: kind 0 forwards a JSON event and reports
 * finished jobs, kind 1 delivers an event string to the page script, and any other kind parses one
 * output line of the engine process. The engine case keeps EngineProcess in step by marking it
 * ready, tagging replies with the current command, clearing that command once a reply has "ok",
 * and calling sendNext to move on. Checked exceptions are rethrown unchecked.
 */
package app.audio;

import android.webkit.WebView;

import com.ixrivio.khbros.audiobook.MainActivity;

import org.json.JSONObject;

import app.core.JsonUtils;

public final class EventDispatcher extends j1.g_2 implements i1.a_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    public EventDispatcher(final int kind, final Object first, final Object second) {
        super(0);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object a() {
        try {
            Object eventKind = "done";
            switch (this.kind) {
                case 0: {
                    final MainActivity activity = (MainActivity) this.first;
                    final JSONObject json = (JSONObject) this.second;
                    activity.sendEvent(json);
                    // onJobFinished runs after the event is sent, and only when its "state" is
                    // exactly "done" or "fileDone".
                    if (a1.h_2.c(new String[]{"done", "fileDone"}).contains(JsonUtils.getString(json, "state"))) {
                        activity.onJobFinished();
                    }
                    return Z0.e.c;
                }
                case 1: {
                    final MainActivity activity = (MainActivity) this.first;
                    final String event = (String) this.second;
                    if (!activity.webReady) {
                        // Events that arrive before the page is ready are queued in pendingEvents
                        // instead of being lost.
                        activity.pendingEvents.add(event);
                    } else {
                        final WebView web = activity.web;
                        // Line and paragraph separators are escaped for the script.
                        web.evaluateJavascript("KTB.event("
                                + r1.q_2.h(r1.q_2.h(event, "\u2028", "\\u2028"), "\u2029", "\\u2029") + ")", null);
                    }
                    return Z0.e.c;
                }
                default: {
                    final Process process = (Process) ((j1.l_2) this.first).f;
                    final String line = (String) this.second;
                    // Only output of the current process is handled.
                    if (process == EngineProcess.process) {
                        JSONObject json;
                        try {
                            json = new JSONObject(line);
                        } catch (Exception e) {
                            // Output lines that are not JSON are ignored.
                            return Z0.e.c;
                        }
                        // A "ready" event with no "id" marks the engine ready and sends the next
                        // queued command.
                        if (JsonUtils.getString(json, "event").equals("ready") && !json.has("id")) {
                            EngineProcess.ready = true;
                            EngineProcess.sendNext();
                        } else {
                            final JSONObject current = EngineProcess.current;
                            if (current != null) {
                                // Replies are labelled with the cmd, and any tag, of the command
                                // in flight, so listeners can tell them apart.
                                json.put("cmd", JsonUtils.getString(current, "cmd"));
                                if (current.has("tag")) {
                                    json.put("tag", current.get("tag"));
                                }
                            }
                            // For example, {"ok":true} gets kind "done", {"event":"progress"} gets
                            // kind "progress", and a line with neither gets kind "".
                            final boolean finished = json.has("ok");
                            if (json.has("event")) {
                                eventKind = json.get("event");
                            } else if (!finished) {
                                eventKind = "";
                            }
                            json.put("kind", eventKind);
                            // The original "event" is kept in "kind" and then overwritten, so
                            // every listener sees an event named "text".
                            json.put("event", "text");
                            final i1.l_2 listener = EngineProcess.listener;
                            if (listener != null) {
                                listener.b(json);
                            }
                            if (finished) {
                                // Only a reply with "ok" ends the current command, and the next
                                // command is sent only after current is cleared.
                                EngineProcess.current = null;
                                EngineProcess.sendNext();
                            }
                        }
                    }
                    return Z0.e.c;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
