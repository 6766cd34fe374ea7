/*
 * Decodes image files within a size bound with EXIF rotation applied, and tracks which targets
 * keep the shared download service running. A request adds a target to the service's static set: a
 * running service refreshes its notification and target list, otherwise the first target into an
 * empty set starts it as a foreground service. Removing the last target stops the service, and
 * both request methods are synchronized on the controller instance.
 */
package app.audio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.ixrivio.khbros.audiobook.DownloadService;

import java.io.File;
import java.util.AbstractCollection;

public final class DownloadController {
    /**
     * Returns null instead of throwing when the file cannot be read or decoded, since every
     * exception is caught.
     */
    public static Bitmap decodeOrientedBitmap(File file, int maxSize) {
        j1.f_2.e("f", file);
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample size is chosen without
            // allocating pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            int sample = 1;
            // Doubles the sample until the larger side divided by it is at most maxSize; for a
            // 4000 by 3000 image and maxSize 1000, sample goes 1, 2, 4 and stops because 4000 / 4
            // = 1000.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSize) {
                sample *= 2;
            }
            String path = file.getPath();
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, decode);
            if (bitmap == null) {
                bitmap = null;
            }
            if (bitmap != null) {
                float rotation = 0.0f;
                try {
                    H.g_2 exif = new H.g_2(file.getPath());
                    // Defaults to orientation 1, no rotation, when the tag is missing or cannot be
                    // parsed.
                    int orientation = 1;
                    H.c_2 orientationAttr = exif.c("Orientation");
                    if (orientationAttr != null) {
                        try {
                            orientation = orientationAttr.e(exif.f);
                        } catch (NumberFormatException e) {
                        }
                    }
                    // Orientations 3, 6 and 8 map to 180, 90 and 270 degree rotations; any other
                    // value leaves the bitmap unrotated.
                    if (orientation == 3) {
                        rotation = 180.0f;
                    } else if (orientation == 6) {
                        rotation = 90.0f;
                    } else if (orientation == 8) {
                        rotation = 270.0f;
                    }
                } catch (Exception e2) {
                }
                // Any failure reading EXIF leaves rotation at zero, so the decoded bitmap is
                // returned as is rather than dropped.
                if (rotation == 0.0f) {
                    return bitmap;
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // Copies the pixels through the rotation matrix with filtering; for 90 and 270
                // degrees the result has width and height swapped.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                j1.f_2.d("createBitmap(...)", rotated);
                return rotated;
            }
            return null;
        } catch (Exception e3) {
            return null;
        }
    }

    public synchronized void requestDownload(Context context, String target) {
        boolean wasIdle;
        Intent intent;
        j1.f_2.e("c", context);
        AbstractCollection activeTargets = DownloadService.activeTargets;
        // Read before the add, since after a successful add the set is never empty.
        wasIdle = activeTargets.isEmpty();
        // A target already in the set is ignored, so a repeated request does nothing.
        if (activeTargets.add(target)) {
            // A target named download resets the service's download counter.
            if (target.equals("download")) {
                DownloadService.downloadCount = 0;
            }
            DownloadService downloadService = DownloadService.instance;
            if (downloadService != null) {
                downloadService.updateNotification();
                downloadService.updateTargets();
            } else if (wasIdle) {
                try {
                    intent = new Intent(context, DownloadService.class);
                    context.startForegroundService(intent);
                } catch (Exception ex) {
                    // A failed start takes the target out again, so a later request tries the
                    // start anew.
                    activeTargets.remove(target);
                }
            }
        }
    }

    public synchronized void removeRequest(String target) {
        AbstractCollection activeTargets = DownloadService.activeTargets;
        // A target that was not in the set returns at once.
        if (!activeTargets.remove(target)) {
            return;
        }
        DownloadService downloadService = DownloadService.instance;
        if (downloadService == null) {
            return;
        }
        if (activeTargets.isEmpty()) {
            // When the last target leaves, the service leaves the foreground with flag 1, which
            // removes its notification, and stops itself.
            downloadService.stopForeground(1);
            downloadService.stopSelf();
        } else {
            downloadService.updateNotification();
            downloadService.updateTargets();
        }
    }
}
