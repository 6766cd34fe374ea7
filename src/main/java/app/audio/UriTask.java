package app.audio;

import kotlin.ResultKt;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;


/**
 * Mode 0 copies the URI into the cache and opens the copy on the main thread. Any other mode
 * deletes the document.
 */
public final class UriTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Uri uri;

    public UriTask(MainActivity mainActivity, Uri uri, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.uri = uri;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final MainActivity mainActivity = this.activity;
                final Uri uri = this.uri;
                final File file = mainActivity.copyUriToInbox(uri, false);
                // A null copy result ends the task with nothing opened.
                if (file != null) {
                    MainThread.runOnMain(new FileOpenTask(mainActivity, file, 2));
                    return;
                } else {
                    return;
                }
            }
            default: {
                final MainActivity mainActivity2 = this.activity;
                final Uri uri2 = this.uri;
                // Deletion failures become a failed Result instead of propagating, so run always
                // returns normally.
                try {
                    DocumentsContract.deleteDocument(mainActivity2.getApplicationContext().getContentResolver(), uri2);
                }
                catch (final Throwable t) {
                    ResultKt.createFailure(t);
                }
            }
        }
    }
}
