// Thin facade over kotlin-stdlib (kotlin.collections.CollectionsKt).
package collections;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class CollectionUtils {
    private CollectionUtils() {}

    public static <T> List<T> drop(Iterable<? extends T> items, int n) { return CollectionsKt.drop(items, n); }

    public static <T> T firstOrNull(List<? extends T> list) { return CollectionsKt.firstOrNull(list); }

    public static <T> T last(List<? extends T> list) { return CollectionsKt.last(list); }

    public static <T> List<T> sortedWith(Iterable<? extends T> items, Comparator<? super T> comparator) { return CollectionsKt.sortedWith(items, comparator); }

    /** joinToString whose mask bits (separator 1, prefix 2, postfix 4, transform 32) mark the arguments that take their defaults; limit and truncated always do. */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int mask) {
        return CollectionsKt.joinToString(items, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix, -1, "...", (mask & 32) != 0 ? null : transform);
    }

    public static int size(Iterable<?> items) { return CollectionsKt.collectionSizeOrDefault(items, 10); }
}
