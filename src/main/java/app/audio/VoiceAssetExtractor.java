/*
 * Copies every file under the assets folder voices/<name>/ into a same-named folder in the
 * built-in voices directory, one level deep. The marker file .v holds the app version joined with
 * stamp. When it matches, run returns at once. Otherwise the whole directory is deleted and
 * rebuilt, and the marker is written last, so an interrupted run extracts again next time.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.core.StreamUtil;
import app.core.StreamUtils2;
import app.core.VoiceStorage;
import app.util.FileUtils;
import app.util.Preconditions;

/** Extracts the bundled voices from assets to internal storage; a version marker
 *  avoids re-extracting every run. */
public final class VoiceAssetExtractor implements Runnable {
  public final long stamp;

  public VoiceAssetExtractor(long stamp) {
    this.stamp = stamp;
  }

  @Override
  public final void run() {
    try {
      // Changing either the version or stamp forces extraction again; version 1.2 with stamp 5
      // gives the marker text 1.2-5.
      String version = MainActivity.VERSION + "-" + stamp;
      Preconditions.checkNotNullParameter("version", version);
      File marker = new File(VoiceStorage.getBuiltinVoicesDir(), ".v");
      if (marker.exists() && FileUtils.readText(marker).equals(version)) return;
      FileUtils.deleteRecursively(VoiceStorage.getBuiltinVoicesDir());
      VoiceStorage.getBuiltinVoicesDir().mkdirs();
      String[] names = VoiceStorage.getContext().getAssets().list("voices");
      // AssetManager.list can return null, which is treated here as an empty folder.
      if (names == null) names = new String[0];
      for (String name : names) {
        File dir = new File(VoiceStorage.getBuiltinVoicesDir(), name);
        dir.mkdirs();
        String[] files = VoiceStorage.getContext().getAssets().list("voices/" + name);
        if (files == null) files = new String[0];
        for (String file : files) {
          InputStream in =
              VoiceStorage.getContext().getAssets().open("voices/" + name + '/' + file);
          try {
            FileOutputStream out = new FileOutputStream(new File(dir, file));
            try {
              Preconditions.checkNotNull(in);
              // Streams each asset through an 8192-byte buffer. Both streams are closed on the
              // success and failure paths, and a failure is passed to closeFinally and then
              // rethrown.
              StreamUtils2.copyTo(in, out, 8192);
            } catch (Throwable copyFailure) {
              StreamUtil.closeFinally(out, copyFailure);
              throw copyFailure;
            }
            StreamUtil.closeFinally(out, null);
          } catch (Throwable failure) {
            StreamUtil.closeFinally(in, failure);
            throw failure;
          }
          StreamUtil.closeFinally(in, null);
        }
      }
      FileUtils.writeText(marker, version);
    } catch (Throwable th) {
      // Any failure, including a checked IOException, leaves run unchecked and leaves the marker
      // unwritten.
      throw rethrow(th);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
    throw (T) th;
  }
}
