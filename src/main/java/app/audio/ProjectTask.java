/*
 * Runs one project operation, chosen by kind, when invoked with no arguments, and reads its inputs
 * from args. Kinds 0, 5 and any value above 5 pass args to an exporter listener if one is set.
 * Kind 1 saves project.json, 2 deletes a book folder, 3 prunes .wav files from its audio folder
 * and 4 reads project.json back as text. Save and delete cooperate through BookStore.deletingIds,
 * so a save after a delete request is skipped.
 */
package app.audio;

import java.io.File;
import java.util.Set;

import org.json.JSONObject;

import app.audio2.EpubExporter;
import app.audio2.JsonExtensionsKt;
import kotlin.io.FilesKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.Pair;
import kotlin.Unit;

public final class ProjectTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final JSONObject args;

    public ProjectTask(JSONObject args, int kind) {
        super(0);
        this.kind = kind;
        this.args = args;
    }

    @Override
    public final Object invoke() {
        // saved stays false unless the rename succeeds; deleted starts true, and only the in-place
        // fallback of the delete can make it false.
        boolean saved = false;
        boolean deleted = true;
        switch (this.kind) {
            case 0: {
                kotlin.jvm.functions.Function1 listener = EpubExporter.listener;
                if (listener != null) {
                    listener.invoke(args);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                String id = JsonExtensionsKt.getStringOrEmpty(args, "id");
                String json = JsonExtensionsKt.getStringOrEmpty(args, "json");
                try {
                    // A save for a book marked for deletion is skipped and reports ok false. Any
                    // exception is swallowed and also yields false.
                    if (!BookStore.isPendingDelete(id)) {
                        // Written to a temp file first, then renamed over project.json.
                        File file = new File(BookStore.bookDir(id), "project.json");
                        File tmp = new File(file.getPath() + ".tmp");
                        FilesKt.writeText(tmp, json, kotlin.text.Charsets.UTF_8);
                        saved = tmp.renameTo(file);
                    }
                } catch (Exception exception) {
                }
                return JsonExtensionsKt.jsonObjectOf(new Pair[]{new Pair("ok", saved)});
            }
            case 2: {
                // Sanitized before it is recorded, so isPendingDelete, which sanitizes too, finds
                // the same entry.
                String id = BookStore.sanitizeId(JsonExtensionsKt.getStringOrEmpty(args, "id"));
                BookStore.deletingIds.add(id);
                File dir = new File(BookStore.booksRoot(), id);
                if (dir.exists()) {
                    // Moved aside and deleted on a background thread; deleted in place if the move fails.
                    File trash = new File(BookStore.booksRoot(), ".trash-" + id + "-" + System.currentTimeMillis());
                    if (dir.renameTo(trash)) {
                        new Thread(new BackgroundTask(2, trash)).start();
                    } else {
                        deleted = FilesKt.deleteRecursively(dir);
                    }
                }
                return JsonExtensionsKt.jsonObjectOf(new Pair[]{new Pair("ok", deleted)});
            }
            case 3: {
                String id = JsonExtensionsKt.getStringOrEmpty(args, "id");
                Set keep = CollectionsKt.toSet(JsonExtensionsKt.getStringList(args, "keep"));
                // bookDir creates the book and audio folders if absent, so this runs even for
                // unknown ids and then finds nothing to remove.
                File[] files = new File(BookStore.bookDir(id), "audio").listFiles();
                if (files == null) {
                    files = new File[0];
                }
                int removed = 0;
                for (File file : files) {
                    String name = file.getName();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    // Only names ending in ".wav" (case-sensitive) that are not listed in keep are
                    // deleted, and removed counts only deletions that succeeded. For example, keep
                    // {"a.wav"} with a.wav, b.wav and c.txt present removes b.wav and returns 1.
                    if (StringsKt.endsWith(name, ".wav", false) && !keep.contains(file.getName()) && file.delete()) {
                        removed++;
                    }
                }
                return JsonExtensionsKt.jsonObjectOf(new Pair[]{new Pair("removed", removed)});
            }
            case 4: {
                String id = JsonExtensionsKt.getStringOrEmpty(args, "id");
                String text = null;
                try {
                    text = FilesKt.readText(new File(BookStore.bookDir(id), "project.json"), kotlin.text.Charsets.UTF_8);
                } catch (Exception exception) {
                }
                // A missing or unreadable file returns "{}" instead of an error. This read also
                // creates the book folders through bookDir.
                return text == null ? "{}" : text;
            }
            case 5: {
                kotlin.jvm.functions.Function1 listener = AudioExporter.listener;
                if (listener != null) {
                    listener.invoke(args);
                }
                return Unit.INSTANCE;
            }
            default: {
                kotlin.jvm.functions.Function1 listener = VideoExporter.listener;
                if (listener != null) {
                    listener.invoke(args);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
