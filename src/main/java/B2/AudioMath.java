// Thin facade over kotlin-stdlib (kotlin.jvm.internal.Intrinsics.stringPlus): string concatenation.
package B2;

import kotlin.jvm.internal.Intrinsics;

public final class AudioMath {
    private AudioMath() {}

    public static String concat(String a, String b) { return Intrinsics.stringPlus(a, b); }

    public static String concat(String a, String b, String c) { return Intrinsics.stringPlus(Intrinsics.stringPlus(a, b), c); }
}
