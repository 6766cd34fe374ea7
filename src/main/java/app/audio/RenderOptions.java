/*
 * Plain mutable holder with public fields: every text, flag and duration field starts at a
 * default, while the three bitmaps start null.
 */
package app.audio;

import android.graphics.Bitmap;

/** Options for the off-screen video composite. */
public final class RenderOptions {
    public String design = "aurora";
    public String theme = "tangerine";
    public String title = "";
    public String subtitle = "";
    public String animation = "karaoke";
    public String position = "bottom";
    public boolean showTitle = true;
    public boolean showSubtitle = true;
    public boolean showLogo = true;
    /**
     * Starts at 1 rather than 0, so an untouched instance never carries a zero duration.
     */
    public double duration = 1;
    public Bitmap coverBitmap;           // loaded cover art, null = none
    public Bitmap overlayBitmap;
    public Bitmap previewBitmap;
}
