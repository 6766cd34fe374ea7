/*
 * Handles one value passed to b, with kind set by the constructor used. Kind 0 copies a list of
 * files into a document tree at a Uri. Kind 1 appends a labelled output line to a log file, with a
 * shared counter capping how many lines are written. Errors in either path are swallowed, so one
 * failed file or line does not stop the rest.
 */
package app.audio;

import android.net.Uri;
import android.provider.DocumentsContract;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.List;

public final class ExportLambda extends j1.g_2 implements i1.l_2 {
    public final int kind;
    public final Object owner;
    public final Comparable target;
    public final File file;

    public ExportLambda(final MainActivity activity, final Uri target, final File file) {
        super(1);
        this.kind = 0;
        this.owner = activity;
        this.target = target;
        this.file = file;
    }

    /**
     * The counter object can be shared by several lambdas, which then share the 2000-line limit.
     */
    public ExportLambda(final j1.k_2 counter, final File file, final File target) {
        super(1);
        this.kind = 1;
        this.owner = counter;
        this.file = file;
        this.target = target;
    }

    @Override
    public final Object b(final Object o) {
        switch (this.kind) {
            case 0: {
                final List list = (List) o;
                Uri uri = (Uri) this.target;
                final MainActivity activity = (MainActivity) this.owner;
                // Files go into a new folder named after the file when it can be created.
                Uri folder = null;
                try {
                    // If the folder cannot be created, the files are written into the target Uri
                    // itself.
                    folder = DocumentsContract.createDocument(activity.getContentResolver(), uri,
                            "vnd.android.document/directory", this.file.getName());
                } catch (Exception ignored) {
                }
                if (folder != null) {
                    uri = folder;
                }
                for (final File item : (List<File>) list) {
                    try {
                        // Each file becomes its own document, and one that fails to create or copy
                        // is skipped.
                        final Uri document = DocumentsContract.createDocument(activity.getContentResolver(), uri,
                                "application/octet-stream", item.getName());
                        if (document != null) {
                            activity.copyFileTo(item, document);
                        }
                    } catch (Exception ignored) {
                    }
                }
                return Z0.e.c;
            }
            default: {
                final String line = (String) o;
                // Appends the line to the log file, up to 2000 lines.
                if (!r1.q_2.e(line) && ++((j1.k_2) this.owner).b <= 2000) {
                    try {
                        // Each line is prefixed with the target file's name and ": ", and ends
                        // with a newline.
                        f1.l_2.b(this.file, ((File) this.target).getName() + ": " + r1.i_2.y(400, line) + "\n");
                    } catch (Exception ignored) {
                    }
                }
                return Z0.e.c;
            }
        }
    }
}
