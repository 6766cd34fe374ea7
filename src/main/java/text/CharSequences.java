// Thin facade over kotlin-stdlib (kotlin.text.StringsKt).
package text;

import java.util.List;

import kotlin.text.StringsKt;

public final class CharSequences {
    private CharSequences() {}

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) { return StringsKt.contains(text, other, ignoreCase); }

    public static boolean containsChar(CharSequence text, char c) { return StringsKt.contains(text, c, false); }

    public static boolean containsString(CharSequence text, CharSequence other) { return StringsKt.contains(text, other, false); }

    public static List<String> split(CharSequence text, char[] delimiters) { return StringsKt.split(text, delimiters, false, 0); }

    public static String take(int n, String text) { return StringsKt.take(text, n); }

    public static CharSequence trim(CharSequence text) { return StringsKt.trim(text); }
}
