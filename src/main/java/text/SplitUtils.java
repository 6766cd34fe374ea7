// Thin facade over kotlin-stdlib (kotlin.text.StringsKt).
package text;

import kotlin.text.StringsKt;

public final class SplitUtils {
    private SplitUtils() {}

    public static CharSequence trim(String text) { return StringsKt.trim(text); }

    /**
     * Does the same as trim: strips leading and trailing whitespace as Kotlin's isWhitespace
     * defines it.
     */
    public static CharSequence normalize(String text) { return StringsKt.trim(text); }
}
