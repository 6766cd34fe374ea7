// Thin facade over kotlin-stdlib (kotlin.jvm.internal.Intrinsics.stringPlus): string concatenation.
package app.math;

import kotlin.jvm.internal.Intrinsics;

public final class AudioMath {
    private AudioMath() {}

    public static String join(String a, String b) { return Intrinsics.stringPlus(a, b); }
}
