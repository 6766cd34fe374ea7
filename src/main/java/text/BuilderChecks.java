// Thin facade over kotlin-stdlib (kotlin.text.StringsKt).
package text;

import kotlin.text.StringsKt;

public final class BuilderChecks {
    private BuilderChecks() {}

    public static boolean startsWith(String text, String prefix) { return StringsKt.startsWith(text, prefix, false); }
}
