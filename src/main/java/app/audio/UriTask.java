/*
 * Runnable that acts on a content Uri for an activity. Mode 0 copies the Uri's content into the
 * inbox and, if a file comes back, posts a FileOpenTask for it to the main thread. Every other
 * mode deletes the document through the content resolver.
 */
package app.audio;

import kotlin.ResultKt;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;


public final class UriTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Uri uri;

    public UriTask(MainActivity activity, Uri uri, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        // Only mode 0 copies; any other value, such as 1 or -1, falls through to deletion.
        switch (mode) {
            case 0: {
                final File file = activity.copyUriToInbox(uri, false);
                // A null copy result ends the run with nothing opened.
                if (file != null) {
                    MainThread.runOnMain(new FileOpenTask(activity, file, 2));
                    return;
                } else {
                    return;
                }
            }
            default: {
                // Deletion failures become a failed Result instead of propagating, so run always
                // returns normally.
                try {
                    DocumentsContract.deleteDocument(activity.getApplicationContext().getContentResolver(), uri);
                }
                catch (final Throwable t) {
                    ResultKt.createFailure(t);
                }
            }
        }
    }
}
