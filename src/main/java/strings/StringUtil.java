// Thin facade over kotlin-stdlib (kotlin.jvm.internal.Intrinsics).
package strings;

import kotlin.jvm.internal.Intrinsics;

public final class StringUtil {
    private StringUtil() {}

    /**
     * Joins the two strings; a null shows as "null", so concat(null, "x") gives "nullx".
     */
    public static String concat(String first, String second) { return Intrinsics.stringPlus(first, second); }
}
