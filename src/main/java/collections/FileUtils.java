// Thin facade over kotlin-stdlib (kotlin.collections.CollectionsKt).
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class FileUtils {
    private FileUtils() {}

    /**
     * Returns a one-element list that cannot be changed, holding element, even when it is null.
     */
    public static <T> List<T> singletonList(T element) { return CollectionsKt.listOf(element); }
}
