// Thin facade over kotlin-stdlib (kotlin.text.StringsKt).
package app.text;

import java.util.List;

import kotlin.text.StringsKt;

public final class SplitUtils {
    private SplitUtils() {}

    public static List<String> split(String s, char[] delimiters) { return StringsKt.split(s, delimiters, false, 0); }

    public static String take(int n, String s) { return StringsKt.take(s, n); }
}
