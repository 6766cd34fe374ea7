/*
 * Runs one of four deferred jobs chosen by variant, with the two untyped slots holding whatever
 * that job needs. Variant 0 forwards a JSON event through the activity, variant 1 reports which
 * audio files exist, variant 2 delivers a JSON string to the page's script, and any other variant
 * interprets one output line from the helper process and advances its command queue.
 */
package app.audio;

import android.webkit.WebView;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class EventDispatchTask extends Lambda implements Function0 {
    public final int variant;
    public final Object first;
    public final Object second;

    public EventDispatchTask(int variant, Object first, Object second) {
        super(0);
        this.variant = variant;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.variant) {
                case 0: {
                    MainActivity mainActivity = (MainActivity) this.first;
                    JSONObject message = (JSONObject) this.second;
                    mainActivity.sendEvent(message);
                    // After a job reports a state of done or fileDone, the engine configurations
                    // are reloaded; other states only forward the event.
                    if (kotlin.collections.CollectionsKt.listOf(new String[]{"done", "fileDone"}).contains(JsonExtensionsKt.getStringOrEmpty(message, "state"))) {
                        mainActivity.refreshEngineConfigs();
                    }
                    return Unit.INSTANCE;
                }
                case 1: {
                    JSONObject result = new JSONObject();
                    // first is the list of names and second an optional book id: without a book id
                    // each name is used as a path, with one it is resolved under that book's audio
                    // folder. Each name maps to true or false, and a repeated name keeps one key.
                    for (String name : (List<String>) this.first) {
                        String bookId = (String) this.second;
                        result.put(name, (bookId == null ? new File(name) : new File(new File(BookStore.bookDir(bookId), "audio"), name)).exists());
                    }
                    return result;
                }
                case 2: {
                    MainActivity mainActivity = (MainActivity) this.first;
                    // Nothing happens after destroy. Before the page is ready, messages are queued
                    // in pendingEvents.
                    if (!mainActivity.destroyed) {
                        if (mainActivity.ready) {
                            WebView webView = mainActivity.webView;
                            // A null webView means the property was never assigned; the Kotlin
                            // runtime throws UninitializedPropertyAccessException naming it.
                            if (webView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("web");
                                throw null;
                            }
                            // U+2028 and U+2029 are valid inside JSON strings but end a line in
                            // older JavaScript source, so they are replaced by their escape
                            // sequences before the payload is pasted into the KTB.event call.
                            webView.evaluateJavascript("KTB.event(" + kotlin.text.StringsKt.replace(kotlin.text.StringsKt.replace((String) this.second, "\u2028", "\\u2028", false), "\u2029", "\\u2029", false) + ")", null);
                        } else {
                            mainActivity.pendingEvents.add((String) this.second);
                        }
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    Process process = (Process) ((kotlin.jvm.internal.Ref.ObjectRef) this.first).element;
                    String line = (String) this.second;
                    // Lines from a process that has since been replaced are dropped, as are lines
                    // that are not valid JSON.
                    if (process == HelperProcess.process) {
                        JSONObject message;
                        try {
                            message = new JSONObject(line);
                        } catch (Exception ignored) {
                            return Unit.INSTANCE;
                        }
                        // Only a ready event without an id marks the helper as started; every
                        // other message is treated as a reply to the current command.
                        if (!JsonExtensionsKt.getStringOrEmpty(message, "event").equals("ready") || message.has("id")) {
                            JSONObject current = HelperProcess.current;
                            if (current != null) {
                                message.put("cmd", JsonExtensionsKt.getStringOrEmpty(current, "cmd"));
                                if (current.has("tag")) {
                                    message.put("tag", current.get("tag"));
                                }
                            }
                            boolean finished = message.has("ok");
                            // kind keeps the original event name, else becomes done when the
                            // message carries ok, else empty; for example {"ok":true} gives kind
                            // done and {"event":"progress"} gives kind progress, and event is then
                            // overwritten with text.
                            message.put("kind", message.has("event") ? message.get("event") : finished ? "done" : "");
                            message.put("event", "text");
                            Function1 eventSink = HelperProcess.eventSink;
                            if (eventSink != null) {
                                eventSink.invoke(message);
                            }
                            // A message with ok ends the current command, so current is cleared
                            // before processNext starts the next one.
                            if (finished) {
                                HelperProcess.current = null;
                                HelperProcess.processNext();
                            }
                        } else {
                            HelperProcess.ready = true;
                            HelperProcess.processNext();
                        }
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
