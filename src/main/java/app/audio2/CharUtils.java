// Thin facade over kotlin-stdlib (kotlin.text.CharsKt).
package app.audio2;

import kotlin.text.CharsKt;

public final class CharUtils {
    private CharUtils() {}

    public static int checkRadix(int radix) { return CharsKt.checkRadix(radix); }

    public static boolean charEquals(char a, char b, boolean ignoreCase) { return CharsKt.equals(a, b, ignoreCase); }
}
