// Thin facade over kotlin-stdlib (kotlin.collections.CollectionsKt).
package collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class CollectionExtensions {
    private CollectionExtensions() {}

    public static <T> Set<T> toSet(Iterable<? extends T> items) { return CollectionsKt.toSet(items); }

    public static <T> List<T> plus(Collection<? extends T> items, Iterable<? extends T> more) { return CollectionsKt.plus(items, more); }

    public static <T> T firstOrNull(List<? extends T> items) { return CollectionsKt.firstOrNull(items); }

    public static <T> List<T> sortedWith(Iterable<? extends T> items, java.util.Comparator<? super T> comparator) { return CollectionsKt.sortedWith(items, comparator); }
}
