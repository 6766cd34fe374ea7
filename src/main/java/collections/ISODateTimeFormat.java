// Thin facade over kotlin-stdlib (kotlin.collections.CollectionsKt).
package collections;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class ISODateTimeFormat {
    private ISODateTimeFormat() {}

    public static <T> boolean addAll(Collection<? super T> items, Iterable<? extends T> more) { return CollectionsKt.addAll(items, more); }
}
