// Thin facade over kotlin-stdlib (kotlin.collections.CollectionsKt).
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class Lists {
    private Lists() {}

    @SafeVarargs
    public static <T> List<T> listOf(T... items) { return CollectionsKt.listOf(items); }

    public static <T> List<T> singletonList(T item) { return CollectionsKt.listOf(item); }

    public static <T> List<T> listOfAll(T[] items) { return CollectionsKt.listOf(items); }
}
