// Thin facade over kotlin-stdlib (kotlin.ranges.RangesKt).
package app.core;

import kotlin.ranges.RangesKt;

public final class Samples {
    private Samples() {}

    /** A sample clamped to [-1, 1]. */
    public static float normalize(float value) {
        return RangesKt.coerceIn(value, -1.0f, 1.0f);
    }
}
