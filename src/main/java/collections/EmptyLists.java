// Thin facade over kotlin-stdlib (kotlin.collections.EmptyList).
package collections;

import java.util.List;

import kotlin.collections.EmptyList;

public final class EmptyLists {
    private EmptyLists() {}

    public static final List EMPTY = EmptyList.INSTANCE;
}
