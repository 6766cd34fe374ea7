/*
 * Acts on the result of a file pick. When invoked, it takes the first entry of the picked list,
 * where each entry is a Pair whose first element is a File. By the action string it then does one
 * of three things: starts a background thread, calls a MainActivity method with the file and
 * callback id, or answers the callback at once with a JSON object. The activity, action, callback
 * id, extra JSON arguments and file list are all fixed at construction. The threaded actions
 * receive the callback id themselves, and invoke returns Unit as soon as the work is handed off.
 */
package app.audio;

import kotlin.collections.CollectionsKt;
import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BridgeCommand extends Lambda implements Function0 {
    public final String action;
    public final MainActivity activity;
    public final JSONObject args;
    public final int callbackId;
    /**
     * Pairs whose first element is a File; the list may be empty, and then the picked file below
     * is null.
     */
    public final List files;

    public BridgeCommand(MainActivity activity, String action, int callbackId, JSONObject args, ArrayList files) {
        super(0);
        this.activity = activity;
        this.action = action;
        this.callbackId = callbackId;
        this.args = args;
        this.files = files;
    }

    @Override
    public final Object invoke() {
        Pair pathPair;
        File file;
        // Only the first entry serves as the single file; an empty list leaves file null, which
        // several branches below answer with ok false or with empty strings.
        Pair picked = (Pair) CollectionsKt.firstOrNull(this.files);
        if (picked == null) {
            file = null;
        } else {
            file = (File) picked.getFirst();
        }
        String action = this.action;
        switch (action) {
            // The cover saver starts on a new thread even when file is null; it receives the
            // callback id and the extra arguments.
            case "bookCover":
                new Thread(new CoverImageSaver(file, this.activity, this.callbackId, this.args)).start();
                break;
            case "importDoc":
                // Exactly one document is imported directly on the calling thread. Any other
                // count, zero included, first sends an importing event whose name is the count
                // (for example "0" or "3"), then hands the whole list to a FileImportTask with
                // mode 0.
                if (this.files.size() == 1) {
                    this.activity.importLocalFile((File) ((Pair) this.files.get(0)).getFirst(), this.callbackId);
                    break;
                } else {
                    this.activity.sendEvent(JsonExtensionsKt.jsonObjectOf(new Pair("event", "importing"), new Pair("name", String.valueOf(this.files.size()))));
                    // The cast holds because the constructor only accepts an ArrayList.
                    new Thread(new FileImportTask(this.activity, this.callbackId, (ArrayList) this.files, 0)).start();
                    break;
                }
            case "importDocs":
                // Unlike importDoc, this always uses the threaded import with mode 1, whatever the
                // number of files.
                new Thread(new FileImportTask(this.activity, this.callbackId, (ArrayList) this.files, 1)).start();
                break;
            case "projectOpen":
                // Without a file the callback is answered with ok false instead of opening a
                // project.
                if (file != null) {
                    this.activity.importProjectFile(file, this.callbackId);
                    break;
                } else {
                    this.activity.respond(this.callbackId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.FALSE)));
                    break;
                }
            case "voiceAddFile":
                if (file == null) {
                    this.activity.respond(this.callbackId, JsonExtensionsKt.jsonObjectOf(new Pair("ok", Boolean.FALSE)));
                    break;
                } else {
                    // The sample start also gets a FileOpenTask over the same file, with mode 0.
                    this.activity.startVoiceSample(file, this.args, this.callbackId, new FileOpenTask(this.activity, file, 0));
                    break;
                }
            // The remaining actions are matched in a nested switch; an action listed in neither
            // switch does nothing, and invoke still returns Unit.
            default:
                switch (action) {
                    case "chooseAudio":
                    case "chooseMedia":
                        if (file == null) {
                            // picked is reused here to hold the path pair. A null file answers
                            // {path: "", name: ""}, while /x/a.mp3 answers {path: "/x/a.mp3",
                            // name: "a.mp3"}.
                            picked = null;
                        } else {
                            picked = new Pair("path", file.getPath());
                        }
                        Object name;
                        if (picked == null) {
                            pathPair = new Pair("path", "");
                        } else {
                            pathPair = picked;
                        }
                        if (file == null) {
                            name = null;
                        } else {
                            name = file.getName();
                        }
                        if (name == null) {
                            name = "";
                        }
                        this.activity.respond(this.callbackId, JsonExtensionsKt.jsonObjectOf(pathPair, new Pair("name", name)));
                        break;
                    case "locateSource":
                        // Unlike the choose actions, only the path is returned, and it is empty
                        // when nothing was picked.
                        Pair path = new Pair("path", file == null ? "" : file.getPath());
                        this.activity.respond(this.callbackId, JsonExtensionsKt.jsonObjectOf(path));
                        break;
                }
        }
        return Unit.INSTANCE;
    }
}
