/*
 * Each setter reads the decor view's system UI flags, turns one light-bar flag on or off, and
 * writes them back, so other flags stay as they were. With 0x2000 set, turning the navigation flag
 * on gives 0x2010.
 */
package view;

import android.view.View;
import android.view.Window;

import app.audio2.WindowBarController;

/** Bar icon appearance through the decor view's system UI flags (before API 30). */
public final class LegacyBarController implements WindowBarController {
    public final Window window;

    public LegacyBarController(Window window) {
        this.window = window;
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }

    private void setFlag(int flag, boolean on) {
        View decor = this.window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
