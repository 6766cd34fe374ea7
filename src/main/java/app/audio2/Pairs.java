// Thin facade over kotlin-stdlib (kotlin.TuplesKt).
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class Pairs {
    private Pairs() {}

    public static <A, B> Pair<A, B> of(A first, B second) {
        return TuplesKt.to(first, second);
    }
}
