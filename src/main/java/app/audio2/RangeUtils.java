// Thin facade over kotlin-stdlib (kotlin.ranges.RangesKt).
package app.audio2;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class RangeUtils {
    private RangeUtils() {}

    public static IntRange until(int start, int end) {
        return RangesKt.until(start, end);
    }
}
