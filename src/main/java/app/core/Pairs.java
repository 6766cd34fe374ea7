// Thin facade over kotlin-stdlib (kotlin.TuplesKt).
package app.core;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class Pairs {
    private Pairs() {}

    public static Pair of(Object first, Object second) {
        return TuplesKt.to(first, second);
    }
}
