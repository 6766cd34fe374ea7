package app.audio;

import android.net.Uri;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

/**
 * Copies each picked URI into the cache off the main thread, then hands the (file, uri) pairs to a
 * BridgeCommand on the main thread.
 */
public final class UriResolveTask implements Runnable {
    public final List uris;

    public final JSONObject args;
    public final MainActivity activity;
    public final String op;
    public final int requestId;

    public UriResolveTask(List list, MainActivity mainActivity, String str, int i, JSONObject jSONObject) {

        this.uris = list;
        this.activity = mainActivity;
        this.op = str;
        this.requestId = i;
        this.args = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {

        String str = MainActivity.appVersion;
        Intrinsics.checkNotNullParameter(this.uris, "$uris");
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");

        String str2 = this.op;
        Intrinsics.checkNotNullParameter(str2, "$op");

        JSONObject jSONObject = this.args;
        Intrinsics.checkNotNullParameter(jSONObject, "$args");

        ArrayList arrayList = new ArrayList();
        for (Uri uri : (Iterable<Uri>) this.uris) {
            // Audio and media picks pass true to copyUriToInbox. Every other op passes false.
            boolean z = str2.equals("chooseAudio") || str2.equals("chooseMedia");

            File fileCopyUriToCache = mainActivity.copyUriToInbox(uri, z);

            Pair fileUri = null;
            if (fileCopyUriToCache != null) {

                fileUri = new Pair(fileCopyUriToCache, uri);
            }
            // URIs that fail to copy are dropped without notice. The list may be shorter than the
            // input, or empty, yet the command still runs.
            if (fileUri != null) {
                arrayList.add(fileUri);
            }
        }
        MainThread.runOnMain(new BridgeCommand(mainActivity, str2, this.requestId, jSONObject, arrayList));
    }
}
