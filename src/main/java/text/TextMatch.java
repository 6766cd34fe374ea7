// Thin facade over kotlin-stdlib (kotlin.text.StringsKt).
package text;

import kotlin.text.StringsKt;

public final class TextMatch {
    private TextMatch() {}

    /**
     * A case-sensitive prefix test; an empty prefix always matches.
     */
    public static boolean startsWith(String text, String prefix) { return StringsKt.startsWith(text, prefix, false); }
}
