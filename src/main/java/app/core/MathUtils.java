// Thin facade over kotlin-stdlib (kotlin.math.MathKt).
package app.core;

import kotlin.math.MathKt;

public final class MathUtils {
    private MathUtils() {}

    public static int roundToInt(double value) {
        return MathKt.roundToInt(value);
    }
}
