package app.audio;

import java.io.File;

/**
 * Scratch folder under the app's files directory for generated media that is kept between runs:
 * synthesized sounds (sounds/), video thumbnails (thumbs/) and video stills. Like BookStore's
 * folders it is created on every call. BookStore.appContext must be set first.
 */
public final class AppDirs {
    private AppDirs() {}

    public static File workDir() {
        File dir = new File(BookStore.context().getFilesDir(), "work");
        dir.mkdirs();
        return dir;
    }
}
