/*
 * Turns a picked image into a square JPEG cover for a book and replies with the cover's path. The
 * image is loaded through DownloadQueue.loadRotatedBitmap, scaled to fill and centred on a black
 * square, and written as cover.jpg in the book's folder. If the image cannot be loaded or written,
 * the path is empty. In every case the picked file is then deleted from the inbox, and a reply
 * with the path is sent for the request id.
 */
package app.audio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.io.CloseableKt;
import app.audio2.JsonExtensionsKt;

public final class CoverImageSaver implements Runnable {
   public final File imageFile;
   public final MainActivity activity;
   public final int requestId;
   public final JSONObject book;

   public CoverImageSaver(File imageFile, MainActivity activity, int requestId, JSONObject book) {
      this.imageFile = imageFile;
      this.activity = activity;
      this.requestId = requestId;
      this.book = book;
   }

   @Override
   public final void run() {
      MainActivity activity;
      JSONObject book;
      File imageFile;
      JSONObject response;
      String path;
      activity = this.activity;
      book = this.book;
      imageFile = this.imageFile;
      if (imageFile != null) {
         String id = JsonExtensionsKt.getStringOrEmpty(book, "id");
         Bitmap decoded = DownloadQueue.loadRotatedBitmap(imageFile, 4096);
         path = null;
         if (decoded != null) {
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            int longest = Math.max(width, height);
            // The side is the longer edge capped at 1400, so a 3000x2000 image gives 1400 and an
            // 800x600 one gives 800.
            int target = Math.min(1400, longest);
             Bitmap cover = Bitmap.createBitmap(target, target, Bitmap.Config.ARGB_8888);
             Canvas canvas = new Canvas(cover);
             canvas.drawColor(Color.BLACK);
             float side = (float)target;
             // Scale to cover the square, centred.
             float scale = Math.max(side / ((float)decoded.getWidth()), side / ((float)decoded.getHeight()));
             float drawnWidth = ((float)decoded.getWidth()) * scale;
             float drawnHeight = scale * ((float)decoded.getHeight());
             RectF dest = new RectF((side - drawnWidth) / 2.0f, (side - drawnHeight) / 2.0f, (side + drawnWidth) / 2.0f, (side + drawnHeight) / 2.0f);
             // Paint flag 2 is FILTER_BITMAP_FLAG, which filters the scaled bitmap.
             canvas.drawBitmap(decoded, null, dest, new Paint(2));
             File coverFile = new File(BookStore.bookDir(id), "cover.jpg");
            try {
               FileOutputStream stream = new FileOutputStream(coverFile);
                try {
                  int quality = 88;
                  cover.compress(Bitmap.CompressFormat.JPEG, quality, stream);
               } catch (Throwable error) {
                  // closeFinally closes the stream, adding any close error to the compress error,
                  // before the error is rethrown. The outer catch then leaves path null for an
                  // exception.
                  CloseableKt.closeFinally(stream, error);
                  throw error;
               }

               CloseableKt.closeFinally(stream, null);
               String absolutePath = coverFile.getAbsolutePath();
               // The path is set only after compress and close have both completed without an
               // exception.
               path = absolutePath;
            } catch (Exception ignored) {
            }
         }
         if (path == null) {
            path = "";
         }
      } else {
         path = "";
      }
      if (imageFile != null) {
         // The inbox copy is removed whether or not a cover was made.
         activity.deleteInboxFile(imageFile);
      }
      response = JsonExtensionsKt.jsonObjectOf(new Pair<>("path", path));
      activity.respond(requestId, response);
   }
}
