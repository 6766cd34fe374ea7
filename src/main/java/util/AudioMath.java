// Thin facade over kotlin-stdlib (kotlin.jvm.internal.Intrinsics.stringPlus): string concatenation.
package util;

import kotlin.jvm.internal.Intrinsics;

public final class AudioMath {
    private AudioMath() {}

    public static String appendSuffix(String a, String b) { return Intrinsics.stringPlus(a, b); }
}
