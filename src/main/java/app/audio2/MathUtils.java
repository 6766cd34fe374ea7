// Thin facade over kotlin-stdlib (kotlin.math.MathKt, kotlin.ranges.RangesKt).
package app.audio2;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class MathUtils {
    private MathUtils() {}

    public static int round(double value) {
        return MathKt.roundToInt(value);
    }

    public static int round(float value) {
        return MathKt.roundToInt(value);
    }

    public static long roundToLong(double value) {
        return MathKt.roundToLong(value);
    }

    public static int clamp(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static double clamp01(double value) {
        return RangesKt.coerceIn(value, 0.0, 1.0);
    }

    public static float clampSample(float value) {
        return RangesKt.coerceIn(value, -1.0f, 1.0f);
    }
}
