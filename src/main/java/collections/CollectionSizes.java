// Thin facade over kotlin-stdlib (kotlin.collections.CollectionsKt).
package collections;

import kotlin.collections.CollectionsKt;

public final class CollectionSizes {
    private CollectionSizes() {}

    public static int sizeOf(Iterable<?> items) { return CollectionsKt.collectionSizeOrDefault(items, 10); }
}
