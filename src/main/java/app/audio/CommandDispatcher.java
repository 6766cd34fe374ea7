/*
 * Runs the follow-up for a web command after the user has picked files, and answers request id
 * through the activity. Only the file in the first picked pair matters for most commands. Document
 * imports and book covers run on new threads, so a() returns at once and their results arrive
 * later through the activity.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.JsonUtils;

public final class CommandDispatcher extends j1.g_2 implements i1.a_2 {
    public final MainActivity activity;
    public final String cmd;
    public final int id;
    public final JSONObject args;
    public final List files;

    public CommandDispatcher(final MainActivity activity, final String cmd, final int id, final JSONObject args,
            final ArrayList files) {
        super(0);
        this.activity = activity;
        this.cmd = cmd;
        this.id = id;
        this.args = args;
        this.files = files;
    }

    @Override
    public final Object a() {
        final MainActivity activity = this.activity;
        final List files = this.files;
        final int id = this.id;
        // Each entry in files is a pair whose second element is a File, and first may be null, for
        // example when nothing was picked.
        final Z0.a_2 first = (Z0.a_2) a1.g_2.j(files);
        final File file = first != null ? (File) first.b : null;
        switch (this.cmd) {
            case "chooseAudio":
            case "chooseMedia": {
                final String path = file != null ? file.getPath() : null;
                final Z0.a_2 pathPair = new Z0.a_2("path", path == null ? "" : path);
                final String name = file != null ? file.getName() : null;
                // With no file the reply still arrives, with "" for both path and name, so the
                // page can tell that the pick was cancelled.
                activity.reply(id, JsonUtils.jsonOf(pathPair, new Z0.a_2("name", name != null ? name : "")));
                break;
            }
            case "voiceAddFile":
                if (file != null) {
                    // The FileCallback is built with the same file and mode 0 and is handed to
                    // addVoiceFile.
                    activity.addVoiceFile(file, this.args, id, new FileCallback(activity, file, 0));
                } else {
                    activity.reply(id, JsonUtils.jsonOf(new Z0.a_2("ok", Boolean.FALSE)));
                }
                break;
            case "projectOpen":
                if (file != null) {
                    activity.openProject(file, id);
                } else {
                    activity.reply(id, JsonUtils.jsonOf(new Z0.a_2("ok", Boolean.FALSE)));
                }
                break;
            case "importDoc":
                // A single document is imported straight away. Any other count, including zero,
                // takes the background path and sends an "importing" event whose name is the
                // count.
                if (files.size() == 1) {
                    activity.importDoc((File) ((Z0.a_2) files.get(0)).b, id);
                } else {
                    // Several documents are imported in the background.
                    activity.sendEvent(JsonUtils.jsonOf(new Z0.a_2("event", "importing"),
                            new Z0.a_2("name", String.valueOf(files.size()))));
                    new Thread(new ImportTask(activity, id, files, 0)).start();
                }
                break;
            case "locateSource": {
                final String path = file != null ? file.getPath() : null;
                activity.reply(id, JsonUtils.jsonOf(new Z0.a_2("path", path != null ? path : "")));
                break;
            }
            case "bookCover":
                // The cover task starts even when file is null, and is passed the command's
                // arguments.
                new Thread(new CoverTask(file, activity, id, this.args)).start();
                break;
            case "importDocs":
                // "importDocs" always uses the background ImportTask, but in mode 1 rather than
                // the mode 0 used by "importDoc".
                new Thread(new ImportTask(activity, id, files, 1)).start();
                break;
            default:
                // Unknown commands do nothing and send no reply.
                break;
        }
        return Z0.e.c;
    }
}
