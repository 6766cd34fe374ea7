/*
 * Deferred task with two jobs chosen by key. Key 0 encodes audio from a JSON request into a file.
 * Other keys handle one output line from the voice engine process. They update the engine's state,
 * send a ready or result message, and ask the engine to start its next job. Any exception, checked
 * or not, is thrown on unchanged through sneakyThrow.
 */
package app.audio;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

import app.core.JsonUtils;

public final class VoiceOutputTask extends j1.g_2 implements i1.a_2 {
   public final int $key;
   public final Object $owner;
   public final Serializable $payload;
   public final Object $extra;

   public VoiceOutputTask(Object owner, Serializable payload, Object extra, int key) {
      super(0);
      this.$key = key;
      this.$owner = owner;
      this.$payload = payload;
      this.$extra = extra;
   }

   @Override
   public final Object a() {
      try {
         Object owner = this.$owner;
         Object extra = this.$extra;
         Serializable payload = this.$payload;
         switch(this.$key) {
         case 0:
            AudioEncoder.encode((JSONObject)owner, (File)payload, (i1.l_2)extra);
            return Z0.e.c;
         default: {
            Process process = (Process)((j1.l_2)payload).f;
            String line = (String)extra;
            TtsEngine engine = (TtsEngine)owner;
            // Only handle output from the engine process that is still current.
            if (process == engine.process) {
               JSONObject message;
               try {
                  message = new JSONObject(line);
               } catch (Exception e) {
                  // Lines that are not valid JSON are dropped without a reply.
                  return Z0.e.c;
               }

               if (JsonUtils.optString(message, "event").equals("ready")) {
                  // On "ready" the engine's restart counter is reset. It then announces a
                  // voiceEngine ready event and starts the next queued job.
                  engine.state = "ready";
                  engine.restartCount = 0;
                  engine.send(JsonUtils.jsonOf(new Z0.a_2("event", "voiceEngine"), new Z0.a_2("state", "ready")));
                  engine.startNext();
               } else if (!message.has("id") || !engine.doneIds.remove(JsonUtils.optString(message, "id"))) {
                  message.put("event", "voice");
                  // A missing "ok" counts as false, so the state becomes "error".
                  message.put("state", JsonUtils.optBoolean(message, "ok", false) ? "done" : "error");
                  JSONObject current = engine.current;
                  if (current != null) {
                     String cmd = JsonUtils.optString(current, "cmd");
                     // Copies the current request's command into the reply, with "synth" when the
                     // command is empty. The output path falls back to the request's "dir" when
                     // "out" is empty.
                     message.put("cmd", cmd.length() == 0 ? "synth" : cmd);
                     String out = JsonUtils.optString(current, "out");
                     message.put("out", out.length() == 0 ? JsonUtils.optString(current, "dir") : out);
                  }

                  // current is cleared, then the reply is sent, then the next job starts.
                  engine.current = null;
                  engine.send(message);
                  engine.startNext();
               }
            }

            return Z0.e.c;
         }
         }
      } catch (Throwable thrown) {
         // sneakyThrow always throws, so the throw here only satisfies the compiler.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions such as JSONException without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so no ClassCastException happens and the original
      // throwable comes out unchanged.
      throw (T)thrown;
   }
}
