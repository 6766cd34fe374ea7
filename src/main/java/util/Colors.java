// Thin facade: the video exporter's name for app.core.ColorUtil.
package util;

import app.core.ColorUtil;

public final class Colors {
    private Colors() {}

    public static int withAlpha(double alpha, int color) {
        return ColorUtil.withAlpha(alpha, color);
    }
}
