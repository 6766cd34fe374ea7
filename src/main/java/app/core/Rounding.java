// Thin facade over kotlin-stdlib (kotlin.math.MathKt).
package app.core;

import kotlin.math.MathKt;

public final class Rounding {
    private Rounding() {}

    public static int round(float value) {
        return MathKt.roundToInt(value);
    }
}
