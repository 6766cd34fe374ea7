// Thin facade over kotlin-stdlib (kotlin.collections.CollectionsKt).
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class MutableCollections {
    private MutableCollections() {}

    public static <T> boolean removeAll(List<T> list, Function1<? super T, Boolean> predicate) { return CollectionsKt.removeAll(list, predicate); }
}
