// Thin facade over kotlin-stdlib (kotlin.text.StringsKt).
package text;

import kotlin.text.StringsKt;

public final class StringMatches {
    private StringMatches() {}

    public static boolean startsWith(String text, String prefix) { return StringsKt.startsWith(text, prefix, false); }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) { return StringsKt.endsWith(text, suffix, ignoreCase); }

    public static String replace(String text, String oldValue, String newValue) { return StringsKt.replace(text, oldValue, newValue, false); }
}
