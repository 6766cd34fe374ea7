package app.audio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.ixrivio.khbros.audiobook.DownloadService;

import java.io.File;
import java.util.AbstractCollection;
import java.util.Set;

/** Shared, process-wide registry of in-flight background downloads. */
public final class DownloadQueue {

    /** Snapshot of the action names currently queued. */
    public static Set active() {
        Set snapshot;
        synchronized (DownloadService.jobs) {
            snapshot = kotlin.collections.CollectionsKt.toSet(DownloadService.pending);
        }
        return snapshot;
    }

    /** Add one action to the queue; refresh the running service, or start it
     *  when the queue was empty. */
    public synchronized void enqueue(Context ctx, String action) {
        AbstractCollection pending = DownloadService.pending;
        // This has to be read before add, because after add the set is never empty and the start
        // branch below could not run.
        boolean wasEmpty = pending.isEmpty();
        // A duplicate action is ignored, so nothing is refreshed or started for it.
        if (!(pending.add(action))) return;
        // A new "download" action resets the shared progress counter to 0.
        if (action.equals("download")) DownloadService.progress = 0;
        DownloadService service = DownloadService.instance;
        if (service != null) {
            service.promoteToForeground();
            service.refreshNotification();
            return;
        }
        // Without a live service, only the first action added to an empty queue starts it. Later
        // actions just wait in pending.
        if (!wasEmpty) return;

        // A failed start takes the action out of pending again, so a later enqueue finds the
        // queue empty and tries the start anew.
        try {
            Intent intent = new Intent(ctx, DownloadService.class);
            ctx.startForegroundService(intent);
        } catch (Exception ignored) {
            pending.remove(action);
        }
    }

    /** Remove one action from the queue and update or stop the active session. */
    public synchronized void dequeue(String action) {
        AbstractCollection pending = DownloadService.pending;
        if (!(pending.remove(action))) return;
        DownloadService service = DownloadService.instance;
        if (service == null) return;
        // Removing the last action ends the session: stopForeground(1) (STOP_FOREGROUND_REMOVE)
        // drops the notification, then stopSelf stops the service.
        if (pending.isEmpty()) {
            service.stopForeground(1);
            service.stopSelf();
        } else {
            service.promoteToForeground();
            service.refreshNotification();
        }
    }

    public static Bitmap loadRotatedBitmap(File file, int maxDim) {
        // Step 1 — decode just the dimensions (inJustDecodeBounds skips
        // the pixel allocation), then pick the smallest power-of-two
        // inSampleSize that brings the longer side down to maxDim or below.
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            int sample = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            while (longest / sample > maxDim) sample *= 2;

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            Bitmap src = BitmapFactory.decodeFile(file.getPath(), decode);
            if (src == null) return null;

            // Step 2 — read the EXIF orientation and rotate. A failure
            // while reading it is treated as no rotation.
            float degrees = 0;
            try {
                androidx.exifinterface.media.ExifInterface reader = new androidx.exifinterface.media.ExifInterface(file.getPath());
                String orientationTag = reader.getAttribute("Orientation");
                int orientation = 1;
                if (orientationTag != null) {
                    try { orientation = Integer.parseInt(orientationTag); } catch (NumberFormatException ignored) {}
                }
                // Only the EXIF rotations 3, 6 and 8 are applied. Mirrored or transposed
                // orientations fall to the default and are left unrotated.
                switch (orientation) {
                    case 3: degrees = 180f; break;   // ORIENTATION_ROTATE_180
                    case 6: degrees = 90f; break;    // ORIENTATION_ROTATE_90
                    case 8: degrees = 270f; break;   // ORIENTATION_ROTATE_270
                    default: degrees = 0f;
                }
            } catch (Exception ignored) {
                // Unreadable EXIF — keep the bitmap as decoded.
            }

            if (degrees == 0) return src;
            int width = src.getWidth(); int height = src.getHeight();
            Matrix matrix = new Matrix(); matrix.postRotate(degrees);
            // Passing filter=true smooths the pixels while rotating.
            return Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
        } catch (Exception ignored) {
            // Any other failure — fail soft so a corrupt image doesn't
            // kill the render.
            return null;
        }
    }
}
