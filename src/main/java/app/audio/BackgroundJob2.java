/*
 * Runs one of two jobs, chosen by which constructor built the object: the list constructor sets
 * kind 0 and the JSON/File/Uri constructor sets kind 1. The shared fields payload and target hold
 * different types for each kind, so run casts them to match kind. Kind 0 ends by posting a
 * CommandDispatcher to the main thread. Kind 1 ends by calling the activity's respond with
 * requestId.
 */
package app.audio;

import android.net.Uri;
import android.os.Handler;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

import app.core.JsonUtils;
import app.core.VoicePackWriter;
import app.util.Preconditions;

/** Background work in two shapes, selected by `kind`: 0 = copy each Uri to a temp
 *  file and hand the results to CommandDispatcher on the main thread; 1 = write a
 *  voice pack to a temp file, export it to the target Uri and post an {ok,path}
 *  response back to the bridge. */
public final class BackgroundJob2 implements Runnable {
  /**
   * Only the constructors set this, to 0 or 1. run treats any value other than 0 as the pack
   * export.
   */
  public final int kind;
  /**
   * For kind 0 this is a List of Uri; for kind 1 it is the temp File. A mismatched cast in run
   * would throw ClassCastException.
   */
  public final Object payload;
  public final MainActivity activity;
  /**
   * For kind 0 this is the operation String passed to CommandDispatcher; for kind 1 it is the
   * destination Uri.
   */
  public final Comparable target;
  public final int requestId;
  public final JSONObject args;

  public BackgroundJob2(List uris, MainActivity activity, String op, int requestId, JSONObject args) {
    this.kind = 0;
    this.payload = uris;
    this.activity = activity;
    this.target = op;
    this.requestId = requestId;
    this.args = args;
  }

  public BackgroundJob2(JSONObject args, File tmp, MainActivity activity, Uri to, int requestId) {
    this.kind = 1;
    this.args = args;
    this.payload = tmp;
    this.activity = activity;
    this.target = to;
    this.requestId = requestId;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        String version = MainActivity.VERSION;
        List uris = (List) payload;
        Preconditions.checkNotNullParameter("$uris", uris);
        MainActivity activity = this.activity;
        Preconditions.checkNotNullParameter("this$0", activity);
        String op = (String) target;
        Preconditions.checkNotNullParameter("$op", op);
        JSONObject args = this.args;
        Preconditions.checkNotNullParameter("$args", args);

        // Collects (copied file, original Uri) pairs. A Uri whose copy returns null is dropped, so
        // three Uris with one failed copy give two pairs, and the dispatcher never learns of the
        // failure.
        ArrayList pairs = new ArrayList();
        for (Object obj : uris) {
          Uri uri = (Uri) obj;
          File copy = activity.copyUriToTemp(uri);
          Pair pair;
          if (copy != null) {
            pair = new Pair(copy, uri);
          } else {
            pair = null;
          }
          if (pair != null) {
            pairs.add(pair);
          }
        }
        Handler mainHandler = EventBus.mainHandler;
        // Finish the import on the main thread with the copied files.
        EventBus.runOnMain(new CommandDispatcher(activity, op, requestId, args, pairs));
        return;
      }
      default: {
        String version = MainActivity.VERSION;
        JSONObject args = this.args;
        Preconditions.checkNotNullParameter("$a", args);
        File tmp = (File) payload;
        Preconditions.checkNotNullParameter("$tmp", tmp);
        MainActivity activity = this.activity;
        Preconditions.checkNotNullParameter("this$0", activity);
        Uri to = (Uri) target;
        Preconditions.checkNotNullParameter("$to", to);
        // Stays false if writing the pack or exporting it throws, or if writeFileToUri returns
        // false. The response is sent in every case, so the caller always gets an answer for
        // requestId.
        boolean ok = false;
        try {
          VoicePackWriter.writeVoicePack(JsonUtils.getString(args, "id"), JsonUtils.getArray(args, "voices"), JsonUtils.getArray(args, "media"), tmp);
          ok = activity.writeFileToUri(tmp, to);
        } catch (Exception e) {
        }
        // path is the temp file's path whether or not the export succeeded.
        activity.respond(requestId, JsonUtils.objectOf(new Pair("ok", Boolean.valueOf(ok)), new Pair("path", tmp.getPath())));
        return;
      }
    }
  }
}
