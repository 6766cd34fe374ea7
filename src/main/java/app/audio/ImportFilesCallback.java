/*
 * Wraps two unrelated one-argument callbacks, selected by which constructor is used. The activity
 * constructor builds an exporter that copies a list of files into a new folder under a document
 * tree Uri and reports whether every copy succeeded; the counter constructor builds a logger that
 * appends capped, prefixed lines to a log file.
 */
package app.audio;

import android.net.Uri;
import android.provider.DocumentsContract;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ImportFilesCallback extends Lambda implements Function1 {
    public final int variant;
    /**
     * Holds the tree Uri for the exporter, or the source file whose name prefixes each log line.
     */
    public final Comparable other;
    /**
     * Holds the MainActivity for the exporter, or the shared line counter for the logger.
     */
    public final Object holder;
    public final File baseFile;

    public ImportFilesCallback(Ref.IntRef counter, File logFile, File source) {
        super(1);
        this.variant = 1;
        this.holder = counter;
        this.baseFile = logFile;
        this.other = source;
    }

    public ImportFilesCallback(MainActivity activity, Uri treeUri, File folder) {
        super(1);
        this.variant = 0;
        this.holder = activity;
        this.other = treeUri;
        this.baseFile = folder;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.variant) {
            case 0: {
                List list = (List) value;
                Intrinsics.checkNotNullParameter(list, "files");
                MainActivity mainActivity = (MainActivity) holder;
                Uri uri = (Uri) other;
                Uri folderUri = null;
                try {
                    // A subfolder named after baseFile is attempted first; if creation throws or
                    // returns null, files are written directly into the given tree Uri.
                    folderUri = DocumentsContract.createDocument(mainActivity.getContentResolver(), uri, "vnd.android.document/directory", baseFile.getName());
                } catch (Exception ignored) {
                }
                if (folderUri != null) {
                    uri = folderUri;
                }
                int failures = 0;
                for (File file : (List<File>) list) {
                    try {
                        Uri documentUri = DocumentsContract.createDocument(mainActivity.getContentResolver(), uri, "application/octet-stream", file.getName());
                        if (documentUri != null) {
                            // A file that fails to write counts as a failure and its created
                            // document is deleted; an error from the delete is swallowed.
                            if (!mainActivity.writeFileToUri(documentUri, file)) {
                                failures++;
                                try {
                                    DocumentsContract.deleteDocument(mainActivity.getContentResolver(), documentUri);
                                } catch (Throwable th) {
                                    ResultKt.createFailure(th);
                                }
                            }
                            continue;
                        }
                    } catch (Exception ignored) {
                    }
                    // Reached when createDocument returns null or throws, so each such file also
                    // counts once as a failure.
                    failures++;
                }
                // The saved notification is sent only when every file copied; an empty list gives
                // zero failures and so reports success.
                if (failures == 0) {
                    MainActivity.notifyFileSaved(mainActivity, baseFile, true);
                }
                return Boolean.valueOf(failures == 0);
            }
            default: {
                String line = (String) value;
                Intrinsics.checkNotNullParameter(line, "l");
                // Blank lines are neither counted nor written. At most 2000 lines
                // are logged, each prefixed with the other file's name. The counter still advances
                // when a write fails.
                if (!StringsKt.isBlank(line) && ++((Ref.IntRef) holder).element <= 2000) {
                    try {
                        // Each logged line is cut to 400 characters, so a 1000-character line
                        // writes only its first 400 after the source file name.
                        FilesKt.appendText(baseFile, ((File) other).getName() + ": " + StringsKt.take(line, 400) + "\n", Charsets.UTF_8);
                    } catch (Exception ignored) {
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
