/*
 * Turns an imported image into a square JPEG cover for the book identified by args' id. Decoding,
 * drawing and writing all happen in run. A failure at any step gives an empty path instead of an
 * exception. The imported file is deleted whenever one was given, saved or not, and respond is
 * always called with req.
 */
package app.audio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.Pair;

import org.json.JSONObject;

import app.core.JsonUtils;
import app.core.StreamUtil;
import app.core.VoiceStorage;
import app.util.Preconditions;

/** Center-crops and scales an imported cover image to at most 1400px, writes it
 *  to <book>/cover.jpg, deletes the imported file and responds with the saved
 *  path ("" when nothing was saved). */
public final class CoverSaveJob implements Runnable {
  public final File cover;
  public final MainActivity bridge;
  public final int req;
  public final JSONObject args;

  public CoverSaveJob(File cover, MainActivity bridge, int req, JSONObject args) {
    this.cover = cover;
    this.bridge = bridge;
    this.req = req;
    this.args = args;
  }

  @Override
  public final void run() {
    MainActivity mainActivity = this.bridge;
    Preconditions.checkNotNullParameter("this$0", mainActivity);
    JSONObject args = this.args;
    Preconditions.checkNotNullParameter("$a", args);
    File file = this.cover;
    String path;
    if (file != null) {
      String id = JsonUtils.getString(args, "id");
      // The decoder gets 4096 as its limit. A null bitmap means decoding failed, so path stays
      // null and is later replaced by the empty string.
      Bitmap source = BitmapLoader.decode(file, 4096);
      path = null;
      if (source != null) {
        // The side is the longer source edge capped at 1400. A 3000x2000 image gives 1400, while
        // an 800x600 image gives 800, so small images are not enlarged past their longer edge.
        int size = Math.min(1400, Math.max(source.getWidth(), source.getHeight()));
        Bitmap scaled = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Preconditions.checkNotNullExpressionValue("createBitmap(...)", scaled);
        Canvas canvas = new Canvas(scaled);
        // -16777216 is 0xFF000000, opaque black, used as the background before the image is drawn.
        canvas.drawColor(-16777216);
        float side = size;
        // Taking the larger ratio makes the image cover the square and crops the other axis. For
        // 3000x2000 into 1400, scale = max(0.467, 0.7) = 0.7, giving 2100x1400 drawn from x=-350
        // to x=1750.
        float scale = Math.max(side / source.getWidth(), side / source.getHeight());
        float width = source.getWidth() * scale;
        float height = source.getHeight() * scale;
        // Centre the scaled image so it fills the whole square.
        canvas.drawBitmap(source, null,
            new RectF((side - width) / 2, (side - height) / 2, (width + side) / 2, (side + height) / 2), new Paint(2));
        File target = new File(VoiceStorage.bookDir(id), "cover.jpg");
        try {
          FileOutputStream out = new FileOutputStream(target);
          try {
            // Uses quality 88. On the error path, closeFinally closes the stream with the
            // exception attached and the exception is rethrown; the outer catch then leaves path
            // null.
            scaled.compress(Bitmap.CompressFormat.JPEG, 88, out);
          } catch (Throwable th) {
            StreamUtil.closeFinally(out, th);
            throw th;
          }
          StreamUtil.closeFinally(out, null);
          // path is set only after the stream closed without error.
          path = target.getAbsolutePath();
        } catch (Exception e) {
        }
      }
      if (path == null) {
        path = "";
      }
    } else {
      path = "";
    }
    if (file != null) {
      mainActivity.deleteImported(file);
    }
    JSONObject result = JsonUtils.objectOf(new Pair("path", path));
    mainActivity.respond(req, result);
  }
}
