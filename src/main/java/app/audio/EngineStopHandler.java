package app.audio;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.collections.CollectionsKt;

import app.audio2.JsonExtensionsKt;

import kotlin.Unit;
import kotlin.Pair;

/**
 * Kind 0 handles an engine process exit on the calling thread. Any other kind reposts a kind 0
 * handler to the main thread.
 */
public final class EngineStopHandler extends Lambda implements Function0 {
    public final int kind;
    public final VoiceEngine engine;
    public final ObjectRef processHolder;

    public EngineStopHandler(VoiceEngine voiceEngine, ObjectRef charsetHolder, int i) {
        super(0);
        this.kind = i;
        this.engine = voiceEngine;
        this.processHolder = charsetHolder;
    }

    @Override
    public final Object invoke() {
        String str;
        boolean wasStopping;
        ObjectRef processHolder = this.processHolder;
        VoiceEngine s = this.engine;
        switch (this.kind) {
            case 0:
                // Acts only if the exited process is still the current one. An exit from an older
                // process must not tear down its replacement.
                if ((Process) processHolder.element == s.process) {
                    s.process = null;
                    s.finishedIds.clear();
                    wasStopping = s.stopping;
                    s.stopping = false;
                    JSONObject command = s.currentCommand;
                    ArrayList queue = s.queue;
                    if (command != null) {
                        s.currentCommand = null;
                        String id = JsonExtensionsKt.getStringOrEmpty(command, "id");
                        // A requested stop always requeues the in-flight command at the front.
                        // After a crash, the command is requeued only the first time its id is
                        // seen; a repeat crash reports an error for it.
                        if (wasStopping) {
                            queue.add(0, command);
                        } else if (s.ignoredIds.add(id)) {
                            queue.add(0, command);
                        } else if (!wasStopping) {
                            s.emit(JsonExtensionsKt.jsonObjectOf(new Pair("event", "voice"), new Pair("state", "error"), new Pair("id", id), new Pair("error", "engine stopped")));
                        }
                    }
                    boolean wasLoading = Intrinsics.areEqual(s.state, "loading");
                    str = "stopped";
                    s.state = "stopped";
                    // A requested stop, or a crash outside loading, is reported as "stopped" or
                    // "crashed", and the engine restarts if work remains queued.
                    if (wasStopping || !wasLoading) {
                        s.emit(JsonExtensionsKt.jsonObjectOf(new Pair("event", "voiceEngine"), new Pair("state", !wasStopping ? "crashed" : str)));
                        if (!queue.isEmpty()) {
                            s.startProcess();
                        }
                        s.notifyStatus();
                    } else {
                        int i = s.restartCount + 1;
                        s.restartCount = i;
                        // restartCount is not reset here. A first crash while loading restarts the
                        // engine; the second sets the count to 2 and gives up.
                        if (i >= 2) {
                            // the engine failed to start twice: fail every queued request
                            s.state = "error";
                            // The ids are copied before the queue is cleared, so the error events
                            // go out with the queue already empty.
                            ArrayList ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(queue, 10));
                            Iterator it = queue.iterator();
                            while (it.hasNext()) {
                                ids.add(JsonExtensionsKt.getStringOrEmpty((JSONObject) it.next(), "id"));
                            }
                            queue.clear();
                            Iterator it2 = ids.iterator();
                            while (it2.hasNext()) {
                                s.emit(JsonExtensionsKt.jsonObjectOf(new Pair("event", "voice"), new Pair("state", "error"), new Pair("id", (String) it2.next()), new Pair("error", "engine")));
                            }
                            s.emit(JsonExtensionsKt.jsonObjectOf(new Pair("event", "voiceEngine"), new Pair("state", "error"), new Pair("error", "start")));
                            s.notifyStatus();
                        } else {
                            s.emit(JsonExtensionsKt.jsonObjectOf(new Pair("event", "voiceEngine"), new Pair("state", !wasStopping ? "crashed" : str)));
                            if (!queue.isEmpty()) {
                                s.startProcess();
                            }
                            s.notifyStatus();
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                Handler mainHandler = MainThread.mainHandler;
                // The process is passed along unchanged so the staleness check still works on the
                // main thread.
                MainThread.runOnMain(new EngineStopHandler(s, processHolder, 0));
                return Unit.INSTANCE;
        }
    }
}
