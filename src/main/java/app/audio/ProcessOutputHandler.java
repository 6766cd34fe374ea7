/*
 * Variant 0 starts a background UriTask for a Uri and then reports a saved file; any other variant
 * handles one JSON line written by the voice engine's process. For engine lines, a ready event
 * resets the engine and a reply finishes the current command, each followed by sendNext so queued
 * commands keep flowing. owner, primary and secondary hold the activity, Uri and file in the first
 * case, and the engine, process holder and line in the second.
 */
package app.audio;

import android.net.Uri;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import kotlin.Unit;

public final class ProcessOutputHandler extends Lambda implements Function0 {
    public final int variant;
    public final Object secondary;
    public final Object primary;
    public final Object owner;

    public ProcessOutputHandler(Object owner, Object primary, Object secondary, int variant) {
        super(0);
        this.variant = variant;
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.variant) {
                case 0: {
                    MainActivity mainActivity = (MainActivity) this.owner;
                    mainActivity.getClass();
                    // The Uri work runs on its own thread, so notifyFileSaved is called without
                    // waiting for it to finish.
                    new Thread(new UriTask(mainActivity, (Uri) this.primary, 1)).start();
                    MainActivity.notifyFileSaved(mainActivity, (File) this.secondary, false);
                    return Unit.INSTANCE;
                }
                default: {
                    Process process = (Process) ((kotlin.jvm.internal.Ref.ObjectRef) this.primary).element;
                    String line = (String) this.secondary;
                    VoiceEngine voiceEngine = (VoiceEngine) this.owner;
                    // Output from a process the engine has already replaced is ignored, as is any
                    // line that is not valid JSON.
                    if (process == voiceEngine.process) {
                        JSONObject message;
                        try {
                            message = new JSONObject(line);
                        } catch (Exception ignored) {
                            return Unit.INSTANCE;
                        }
                        if (JsonExtensionsKt.getStringOrEmpty(message, "event").equals("ready")) {
                            voiceEngine.state = "ready";
                            voiceEngine.restartCount = 0;
                            voiceEngine.emit(JsonExtensionsKt.jsonObjectOf(new Pair("event", "voiceEngine"), new Pair("state", "ready")));
                            voiceEngine.sendNext();
                        } else if (!message.has("id") || !voiceEngine.finishedIds.remove(JsonExtensionsKt.getStringOrEmpty(message, "id"))) {
                            message.put("event", "voice");
                            // Any non-ready message without ok set to true is reported with state
                            // error.
                            message.put("state", JsonExtensionsKt.getBooleanOr(message, "ok", false) ? "done" : "error");
                            JSONObject command = voiceEngine.currentCommand;
                            if (command != null) {
                                String cmd = JsonExtensionsKt.getStringOrEmpty(command, "cmd");
                                // An empty cmd defaults to synth, and an empty out falls back to
                                // the command's dir, so a command {"dir":"/x"} yields cmd synth
                                // and out /x.
                                if (cmd.length() == 0) {
                                    cmd = "synth";
                                }
                                message.put("cmd", cmd);
                                String out = JsonExtensionsKt.getStringOrEmpty(command, "out");
                                if (out.length() == 0) {
                                    out = JsonExtensionsKt.getStringOrEmpty(command, "dir");
                                }
                                message.put("out", out);
                            }
                            voiceEngine.currentCommand = null;
                            voiceEngine.emit(message);
                            voiceEngine.sendNext();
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
