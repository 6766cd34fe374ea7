// Thin facade over kotlin-stdlib (kotlin.jvm.internal.Intrinsics); the name comes first here.
package runtime;

import kotlin.jvm.internal.Intrinsics;

public final class Checks {
    private Checks() {}

    public static void requireParam(String name, Object value) { Intrinsics.checkNotNullParameter(value, name); }

    public static void requireValue(String name, Object value) { Intrinsics.checkNotNullExpressionValue(value, name); }
}
