// Thin facade over kotlin-stdlib (kotlin.ranges.RangesKt).
package app.audio2;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class Ranges {
    private Ranges() {}

    /** A sample clamped to [-1, 1]. */
    public static float clamp(float value) {
        return RangesKt.coerceIn(value, -1.0f, 1.0f);
    }

    public static IntRange until(int from, int to) {
        return RangesKt.until(from, to);
    }

    public static int coerceIn(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
