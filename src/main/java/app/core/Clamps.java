// Thin facade over kotlin-stdlib (kotlin.ranges.RangesKt).
package app.core;

import kotlin.ranges.RangesKt;

public final class Clamps {
    private Clamps() {}

    public static double clampUnit(double value) {
        return RangesKt.coerceIn(value, 0.0, 1.0);
    }
}
