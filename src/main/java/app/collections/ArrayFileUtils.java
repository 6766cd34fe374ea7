// Thin facade over kotlin-stdlib (kotlin.collections.CollectionsKt).
package app.collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ArrayFileUtils {
    private ArrayFileUtils() {}

    @SafeVarargs
    public static <T> List<T> listOf(T... items) { return CollectionsKt.listOf(items); }
}
