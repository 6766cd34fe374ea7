/*
 * Handles the end of an engine process in two steps. The kind 1 instance is the exit callback
 * given to the launcher; it only re-posts a kind 0 copy with the same engine and holder to the
 * main thread. Kind 0 then changes the engine's fields there. The holder carries the Process
 * launched alongside the callback, so the handler can tell whether the exit belongs to the
 * engine's current process.
 */
package app.audio;

import android.os.Handler;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.Unit;

import org.json.JSONObject;

import app.core.JsonUtils;
import app.util.Action;
import app.util.Job;
import app.util.ObjectHolder;
import app.util.Preconditions;

/** Engine process exit callbacks. kind 1 is handed to the process launcher and
 *  posts kind 0 to the main thread; kind 0 clears the dead process, requeues or
 *  fails its current item and reports the engine state. */
public final class EngineStopAction extends Job implements Action {
  public final int kind;
  public final TtsEngine target;
  public final ObjectHolder holder;

  public EngineStopAction(TtsEngine target, ObjectHolder holder, int kind) {
    super(0);
    this.kind = kind;
    this.target = target;
    this.holder = holder;
  }

  @Override
  public final Object invoke() {
    switch (kind) {
      case 0: {
        TtsEngine engine = target;
        ObjectHolder holder = this.holder;

        // Acts only when the process that exited is still the engine's process. An exit from an
        // older process, after a newer launch or after process was cleared, is ignored.
        if ((Process) holder.value == engine.process) {
          engine.process = null;
          boolean wasStopping = engine.stopping;
          engine.stopping = false;
          JSONObject item = engine.current;
          ArrayList queue = engine.queue;
          if (item != null) {
            engine.current = null;
            String id = JsonUtils.getString(item, "id");
            // An item cut off by a requested stop goes back to the head of the queue. Otherwise it
            // gets one retry: the first crash adds its id to failedIds and requeues it, and a
            // later crash on the same id sends an error event and drops the item.
            if (wasStopping) {
              queue.add(0, item);
            } else if (engine.failedIds.add(id)) {
              queue.add(0, item);
            } else if (!wasStopping) {
              engine.send(
                  JsonUtils.objectOf(
                      new Pair("event", "voice"),
                      new Pair("state", "error"),
                      new Pair("id", id),
                      new Pair("error", "engine stopped")));
            }
          }
          boolean wasLoading = Preconditions.areEqual(engine.state, "loading");
          engine.state = "stopped";
          // restartCount rises only for unrequested exits while loading. When it reaches 2 the
          // engine stops retrying and fails all queued work.
          if (!wasStopping && wasLoading && ++engine.restartCount >= 2) {
            // The engine keeps dying while loading: fail everything queued.
            engine.state = "error";
            // Ids are collected before the queue is cleared, so the queue is already empty when
            // the error events go out.
            ArrayList ids = new ArrayList<>(queue.size());
            for (Object queued : queue) {
              ids.add(JsonUtils.getString((JSONObject) queued, "id"));
            }
            queue.clear();
            for (Object queuedId : ids) {
              String failedId = (String) queuedId;
              engine.send(
                  JsonUtils.objectOf(
                      new Pair("event", "voice"),
                      new Pair("state", "error"),
                      new Pair("id", failedId),
                      new Pair("error", "engine")));
            }
            engine.send(
                JsonUtils.objectOf(
                    new Pair("event", "voiceEngine"),
                    new Pair("state", "error"),
                    new Pair("error", "start")));
            engine.updateNarrationFlag();
          } else {
            // Reports crashed for an unrequested exit and stopped for a requested one. If work
            // remains, it then relaunches, and another crash returns here.
            engine.send(
                JsonUtils.objectOf(
                    new Pair("event", "voiceEngine"),
                    new Pair("state", !wasStopping ? "crashed" : "stopped")));
            if (!queue.isEmpty()) {
              engine.startProcess();
            }
            engine.updateNarrationFlag();
          }
        }
        return Unit.INSTANCE;
      }
      default: {
        // Run the exit handler on the main thread.
        Handler mainHandler = EventBus.mainHandler;
        EventBus.runOnMain(new EngineStopAction(target, holder, 0));
        return Unit.INSTANCE;
      }
    }
  }
}
