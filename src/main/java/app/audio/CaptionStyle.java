package app.audio;

import android.graphics.Bitmap;

/**
 * Caption settings, changed in place. By default the title, captions and progress bar show, at the
 * bottom, with duration 1.0. The bitmaps start null.
 */
public final class CaptionStyle {
    public String design = "aurora";
    public String palette = "tangerine";
    public Bitmap backdropBitmap;
    public String title = "";
    public String subtitle = "";
    public String captionMode = "karaoke";
    public String position = "bottom";
    public boolean showTitle = true;
    public boolean showCaptions = true;
    public boolean showProgress = true;
    public double duration = 1.0;
    public Bitmap coverBitmap;
    public Bitmap iconBitmap;
    /** The backdrop video's frame for the frame being drawn; set per frame by exportVideo. */
    public Bitmap videoFrame;
}
