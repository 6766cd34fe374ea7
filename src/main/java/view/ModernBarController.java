/*
 * Each setter passes its single appearance flag as the mask to setSystemBarsAppearance, so only
 * that bit changes: the flag as value turns it on and 0 turns it off. When getInsetsController
 * returns null, nothing changes.
 */
package view;

import android.view.Window;
import android.view.WindowInsetsController;

import app.audio2.WindowBarController;

/** Bar icon appearance through the window's WindowInsetsController (API 30 and later). */
public final class ModernBarController implements WindowBarController {
    public final Window window;

    public ModernBarController(Window window) {
        this.window = window;
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    private void setAppearance(int flag, boolean on) {
        WindowInsetsController controller = this.window.getInsetsController();
        if (controller != null) {
            controller.setSystemBarsAppearance(on ? flag : 0, flag);
        }
    }
}
