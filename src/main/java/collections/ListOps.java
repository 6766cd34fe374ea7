// Thin facade over kotlin-stdlib (kotlin.collections.CollectionsKt).
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListOps {
    private ListOps() {}

    public static Object firstOrNull(List list) { return CollectionsKt.firstOrNull(list); }

    public static List take(Iterable iterable, int n) { return CollectionsKt.take(iterable, n); }
}
