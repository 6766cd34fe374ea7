/*
 * Packs a book's sources, media, cover and the given voices into one file, then copies that file
 * to a destination Uri. It runs off the main thread and always answers req through respond. ok is
 * false when writing or exporting throws or when the copy reports failure, and the temp path is
 * returned either way.
 */
package app.audio;

import android.net.Uri;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

import app.core.JsonUtils;
import app.core.VoicePackWriter;
import app.util.Preconditions;

/** Writes a book pack with the given voices to a temp file off the main thread,
 *  exports it to the target Uri and posts an {ok,path} response back to the bridge. */
public final class VoiceBundleJob implements Runnable {
  public final JSONObject book;
  public final List voices;
  public final File tmp;
  public final MainActivity bridge;
  public final Uri to;
  public final int req;

  public VoiceBundleJob(JSONObject book, List voices, File tmp, MainActivity bridge, Uri to, int req) {
    this.book = book;
    this.voices = voices;
    this.tmp = tmp;
    this.bridge = bridge;
    this.to = to;
    this.req = req;
  }

  @Override
  public final void run() {
    String version = MainActivity.VERSION;
    JSONObject book = this.book;
    Preconditions.checkNotNullParameter("$a", book);
    List voices = this.voices;
    Preconditions.checkNotNullParameter("$voices", voices);
    File tmp = this.tmp;
    Preconditions.checkNotNullParameter("$tmp", tmp);
    MainActivity bridge = this.bridge;
    Preconditions.checkNotNullParameter("this$0", bridge);
    Uri to = this.to;
    Preconditions.checkNotNullParameter("$to", to);
    boolean ok = false;
    try {
      // Reads id, name, sources, media and cover from the book JSON. The pack is fully written to
      // tmp before the export starts, so a failed write never reaches the destination Uri.
      VoicePackWriter.writeBookPack(
          JsonUtils.getString(book, "id"), JsonUtils.getString(book, "name"),
          JsonUtils.getArray(book, "sources"), JsonUtils.getArray(book, "media"), voices,
          JsonUtils.getString(book, "cover"), tmp);
      ok = bridge.writeFileToUri(tmp, to);
    } catch (Exception e) {
    }
    // ok is boxed automatically here. path is tmp's path even when ok is false.
    bridge.respond(req, JsonUtils.objectOf(new Pair("ok", ok), new Pair("path", tmp.getPath())));
  }
}
