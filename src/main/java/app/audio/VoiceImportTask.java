/*
 * Runs as a single deferred step once a recording's duration is known: it first calls the optional
 * cancel function, then either discards the voice folder or records the voice and answers the
 * request. Bakes it queues carry ids of the form bake-u: followed by the folder name, which
 * ServiceEventHandler later matches to track retries. A failed write of voice.json is rethrown
 * unchecked before any response is sent.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import kotlin.Unit;

/**
 * Finishes a voice import: clips under six seconds are rejected, otherwise voice.json is written,
 * a bake may be queued, and the result is sent back under taskId.
 */
public final class VoiceImportTask extends Lambda implements Function0 {
    public final MainActivity activity;
    public final File audio;
    public final Function0 cancel;
    public final File dir;
    public final String name;
    public final double seconds;
    public final int taskId;
    public final String source;
    public final JSONObject voice;

    public VoiceImportTask(Function0 cancel, double seconds, File dir, MainActivity activity, int taskId, String name, JSONObject voice, File audio, String source) {
        super(0);
        this.cancel = cancel;
        this.seconds = seconds;
        this.dir = dir;
        this.activity = activity;
        this.taskId = taskId;
        this.name = name;
        this.voice = voice;
        this.audio = audio;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        try {
            Function0 cancel = this.cancel;
            if (cancel != null) {
                cancel.invoke();
            }
            double seconds = this.seconds;
            if (seconds < 6.0d) {
                FilesKt.deleteRecursively(this.dir);
                // A positive duration under six seconds is reported as short, and zero or a
                // negative value as unreadable; for 4.5 seconds the reply is ok false, reason
                // short, seconds 4.5. The folder is deleted first in both cases.
                JSONObject result = JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.FALSE), new Pair("reason", seconds > 0.0d ? "short" : "unreadable"), new Pair("seconds", Double.valueOf(this.seconds)));
                this.activity.respond(this.taskId, result);
            } else {
                File file = new File(this.dir, "voice.json");
                String name = this.name;
                // The same display name is stored for both en and ar.
                JSONObject names = JsonExtensionsKt.jsonObjectOf(new Pair("en", name), new Pair("ar", name));
                JSONObject voice = this.voice;
                // Missing gender and lang are read as null, missing consent as false, missing age
                // as adult and missing source as file.
                Object gender = voice.opt("gender");
                Object consent = voice.optBoolean("consent");
                Object age = voice.opt("age");
                if (age == null) {
                    age = "adult";
                }
                Object source = voice.opt("source");
                if (source == null) {
                    source = "file";
                }
                // created is whole Unix seconds, and the JSON is written indented by two spaces.
                String json = JsonExtensionsKt.jsonObjectOf(new Pair("name", names), new Pair("gender", gender), new Pair("age", age), new Pair("lang", voice.opt("lang")), new Pair("consent", consent), new Pair("source", source), new Pair("created", Long.valueOf(System.currentTimeMillis() / 1000)), new Pair("seconds", Double.valueOf(this.seconds))).toString(2);
                Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                FilesKt.writeText(file, json, kotlin.text.Charsets.UTF_8);
                // The voice id is the folder name prefixed with u:, so folder abc gives u:abc and
                // the bake command id bake-u:abc.
                String voiceId = "u:".concat(this.dir.getName());
                boolean voicesReady = this.activity.voicesReady();
                if (voicesReady) {
                    VoiceEngine.STUDIO.enqueue(CollectionsKt.listOf(JsonExtensionsKt.jsonObjectOf(new Pair("cmd", "bake"), new Pair("id", "bake-".concat(voiceId)), new Pair("audio", this.audio.getPath()), new Pair("dir", this.dir.getPath()))), true);
                }
                // baked reports whether the bake was queued, and source echoes the source string
                // given to the constructor, not the one stored in voice.json.
                this.activity.respond(this.taskId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.TRUE), new Pair("id", voiceId), new Pair("seconds", Double.valueOf(this.seconds)), new Pair("source", this.source), new Pair("baked", Boolean.valueOf(voicesReady))));
            }
            return Unit.INSTANCE;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
