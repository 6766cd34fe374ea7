/*
 * Copies each picked content Uri into the activity's inbox on a background thread, then hands the
 * results to a BridgeCommand on the main thread along with the op, request id and args. Uris for
 * which copyUriToInbox returns null are skipped, so the result list may be shorter than the input
 * or empty. Each entry pairs the copied File with its source Uri.
 */
package app.audio;

import android.net.Uri;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

public final class UriResolveTask implements Runnable {
    public final List uris;

    public final JSONObject args;
    public final MainActivity activity;
    public final String op;
    public final int requestId;

    public UriResolveTask(List uris, MainActivity activity, String op, int requestId, JSONObject args) {

        this.uris = uris;
        this.activity = activity;
        this.op = op;
        this.requestId = requestId;
        this.args = args;
    }

    @Override // java.lang.Runnable
    public final void run() {

        Intrinsics.checkNotNullParameter(this.uris, "$uris");
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");

        String op = this.op;
        Intrinsics.checkNotNullParameter(op, "$op");

        JSONObject args = this.args;
        Intrinsics.checkNotNullParameter(args, "$args");

        ArrayList resolved = new ArrayList();
        for (Uri uri : (Iterable<Uri>) this.uris) {
            // Audio and media picks pass true to copyUriToInbox. Every other op passes false.
            boolean reuse = op.equals("chooseAudio") || op.equals("chooseMedia");

            File copy = mainActivity.copyUriToInbox(uri, reuse);

            Pair fileUri = null;
            if (copy != null) {

                fileUri = new Pair(copy, uri);
            }
            if (fileUri != null) {
                resolved.add(fileUri);
            }
        }
        // BridgeCommand is queued only after every uri has been tried, so results are delivered
        // once per task.
        MainThread.runOnMain(new BridgeCommand(mainActivity, op, this.requestId, args, resolved));
    }
}
