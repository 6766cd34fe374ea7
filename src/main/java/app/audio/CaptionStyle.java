package app.audio;

import android.graphics.Bitmap;

/**
 * Caption settings, changed in place. By default the caption is enabled, visible, shadowed, at the
 * bottom and at scale 1.0. The bitmaps start null.
 */
public final class CaptionStyle {
    public String design = "aurora";
    public String palette = "tangerine";
    public Bitmap backgroundBitmap;
    public String text = "";
    public String label = "";
    public String animation = "karaoke";
    public String position = "bottom";
    public boolean enabled = true;
    public boolean visible = true;
    public boolean shadow = true;
    public double scale = 1.0;
    public Bitmap foregroundBitmap;
    public Bitmap iconBitmap;
    /** The backdrop video's frame for the frame being drawn; set per frame by exportVideo. */
    public Bitmap videoFrame;
}
