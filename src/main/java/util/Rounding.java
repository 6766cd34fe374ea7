// Thin facade over kotlin-stdlib (kotlin.math.MathKt).
package util;

import kotlin.math.MathKt;

public final class Rounding {
    private Rounding() {}

    public static int roundToInt(float value) {
        return MathKt.roundToInt(value);
    }
}
