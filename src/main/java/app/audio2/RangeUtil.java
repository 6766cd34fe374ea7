// Thin facade over kotlin-stdlib (kotlin.ranges.RangesKt).
package app.audio2;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class RangeUtil {
    private RangeUtil() {}

    public static IntRange until(int from, int to) {
        return RangesKt.until(from, to);
    }
}
