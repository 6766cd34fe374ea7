package app.core;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/** Colour helpers for the video designs. */
public final class ColorUtil {
    private ColorUtil() {}

    /**
     * The colour's RGB with the given alpha (0 to 1, clamped), replacing the colour's own alpha.
     * For example withAlpha(0.5, white) is 0x80FFFFFF.
     */
    public static int withAlpha(double alpha, int color) {
        int a = MathKt.roundToInt(RangesKt.coerceIn(alpha, 0.0, 1.0) * 255.0);
        return (a << 24) | (color & 0xFFFFFF);
    }
}
