/*
 * Runs a file import on a background thread and reports the result to the activity. Kind 0
 * extracts a document from the file and tags it with ok, the file's name and its absolute path.
 * Any other kind imports the file as a book archive, returns the new id and the base name, and
 * deletes the inbox copy after a successful import. With a callbackId the result answers that
 * request through respond; without one it is broadcast as an event, "imported" for extraction and
 * "projectOpened" for a book.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;

import org.json.JSONObject;

import app.audio2.BookArchive;
import app.audio2.JsonExtensionsKt;
import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;

public final class FileImportTask2 implements Runnable {
    public final int kind;
    public final File file;
    /**
     * Null means no request is waiting, so the result goes out as an event instead of a reply.
     */
    public final Integer callbackId;
    public final MainActivity activity;

    public FileImportTask2(File file, Integer callbackId, MainActivity activity, int kind) {
        this.kind = kind;

        this.file = file;
        this.callbackId = callbackId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            Integer callbackId = this.callbackId;
            MainActivity mainActivity = this.activity;
            File file = this.file;
            switch (this.kind) {
                case 0:
                    Intrinsics.checkNotNullParameter(file, "$f");
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    JSONObject document;
                    try {
                        // Any Exception from extraction falls back to {ok:false, file}, which has
                        // no path.
                        document = DocumentExtractor.extractFile(file).put("ok", true).put("file", file.getName()).put("path", file.getAbsolutePath());
                    } catch (Exception e) {
                        document = JsonExtensionsKt.jsonObjectOf(new Pair("ok", false), new Pair("file", file.getName()));
                    }
                    if (callbackId != null) {
                        int id = callbackId.intValue();
                        Intrinsics.checkNotNull(document);
                        mainActivity.respond(id, document);
                        break;
                    } else {
                        JSONObject imported = document.put("event", "imported");
                        Intrinsics.checkNotNullExpressionValue(imported, "put(...)");
                        mainActivity.sendEvent(imported);
                        break;
                    }
                default:
                    Intrinsics.checkNotNullParameter(file, "$f");
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    JSONObject reply;
                    try {
                        // deleteInboxFile runs only after importBook has returned, so a failed
                        // import keeps the inbox file. An exception from deleteInboxFile also
                        // lands in the catch below and turns the reply into ok:false.
                        reply = JsonExtensionsKt.jsonObjectOf(new Pair("ok", true), new Pair("id", BookArchive.importBook(file)), new Pair("name", FilesKt.getNameWithoutExtension(file)));
                        mainActivity.deleteInboxFile(file);
                    } catch (Exception e) {
                        // Failure replies carry the full name, while success carries the name
                        // without its extension: "story.zip" becomes "story".
                        reply = JsonExtensionsKt.jsonObjectOf(new Pair("ok", false), new Pair("name", file.getName()));
                    }
                    if (callbackId != null) {
                        // On the respond path the reply is sent as built, with no event key added.
                        mainActivity.respond(callbackId, reply);
                    } else {
                        JSONObject opened = reply.put("event", "projectOpened");
                        Intrinsics.checkNotNullExpressionValue(opened, "put(...)");
                        mainActivity.sendEvent(opened);
                    }
                    break;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
