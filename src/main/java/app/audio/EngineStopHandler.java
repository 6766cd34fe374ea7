/*
 * Cleans up a VoiceEngine after its process ends. Kind 0 does the work; any other kind only
 * schedules a kind-0 copy through MainThread.runOnMain, so the engine's fields are changed there.
 * The cleanup requeues or fails the in-flight command and reports the stop. It then either
 * restarts the process for queued commands or, after repeated failures while loading, fails the
 * whole queue.
 */
package app.audio;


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

public final class EngineStopHandler extends Lambda implements Function0 {
    public final int kind;
    public final VoiceEngine engine;
    /**
     * Holds the process this handler was made for; it is compared with engine.process so that a
     * late call for an older process changes nothing.
     */
    public final ObjectRef processHolder;

    public EngineStopHandler(VoiceEngine engine, ObjectRef processHolder, int kind) {
        super(0);
        this.kind = kind;
        this.engine = engine;
        this.processHolder = processHolder;
    }

    @Override
    public final Object invoke() {
        String stopped;
        boolean wasStopping;
        ObjectRef processHolder = this.processHolder;
        VoiceEngine engine = this.engine;
        switch (this.kind) {
            case 0:
                if (processHolder.element == engine.process) {
                    engine.process = null;
                    engine.finishedIds.clear();
                    // Read before the reset: a stop requested through stopping is reported as
                    // stopped, and anything else as crashed.
                    wasStopping = engine.stopping;
                    engine.stopping = false;
                    JSONObject command = engine.currentCommand;
                    ArrayList queue = engine.queue;
                    if (command != null) {
                        engine.currentCommand = null;
                        String id = JsonExtensionsKt.getStringOrEmpty(command, "id");
                        if (wasStopping) {
                            queue.add(0, command);
                        } else if (engine.ignoredIds.add(id)) {
                            queue.add(0, command);
                        } else if (!wasStopping) {
                            engine.emit(JsonExtensionsKt.jsonObjectOf(new Pair("event", "voice"), new Pair("state", "error"), new Pair("id", id), new Pair("error", "engine stopped")));
                        }
                    }
                    boolean wasLoading = Intrinsics.areEqual(engine.state, "loading");
                    stopped = "stopped";
                    engine.state = "stopped";
                    // Only an unrequested stop while loading counts toward restartCount; a
                    // requested stop, or a crash after loading, just restarts when work is queued.
                    if (wasStopping || !wasLoading) {
                        engine.emit(JsonExtensionsKt.jsonObjectOf(new Pair("event", "voiceEngine"), new Pair("state", !wasStopping ? "crashed" : stopped)));
                        if (!queue.isEmpty()) {
                            engine.startProcess();
                        }
                        engine.notifyStatus();
                    } else {
                        int restarts = engine.restartCount + 1;
                        engine.restartCount = restarts;
                        // restartCount is not reset here, so starting from 0 the first unrequested
                        // stop while loading makes it 1 and restarts, and the second makes it 2
                        // and fails the queue.
                        if (restarts >= 2) {
                            // the engine failed to start twice: fail every queued request
                            engine.state = "error";
                            ArrayList ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(queue, 10));
                            Iterator it = queue.iterator();
                            while (it.hasNext()) {
                                ids.add(JsonExtensionsKt.getStringOrEmpty((JSONObject) it.next(), "id"));
                            }
                            // Ids are gathered before clearing, so each queued request still gets
                            // its own error event.
                            queue.clear();
                            Iterator idIt = ids.iterator();
                            while (idIt.hasNext()) {
                                engine.emit(JsonExtensionsKt.jsonObjectOf(new Pair("event", "voice"), new Pair("state", "error"), new Pair("id", (String) idIt.next()), new Pair("error", "engine")));
                            }
                            engine.emit(JsonExtensionsKt.jsonObjectOf(new Pair("event", "voiceEngine"), new Pair("state", "error"), new Pair("error", "start")));
                            engine.notifyStatus();
                        } else {
                            engine.emit(JsonExtensionsKt.jsonObjectOf(new Pair("event", "voiceEngine"), new Pair("state", !wasStopping ? "crashed" : stopped)));
                            if (!queue.isEmpty()) {
                                engine.startProcess();
                            }
                            engine.notifyStatus();
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                MainThread.runOnMain(new EngineStopHandler(engine, processHolder, 0));
                return Unit.INSTANCE;
        }
    }
}
