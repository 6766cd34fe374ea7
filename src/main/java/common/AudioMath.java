// Thin facade over kotlin-stdlib (kotlin.jvm.internal.Intrinsics).
package common;

import kotlin.jvm.internal.Intrinsics;

public final class AudioMath {
    private AudioMath() {}

    public static String join(String first, Object second) {
        return Intrinsics.stringPlus(first, second);
    }
}
