// Thin facade over kotlin-stdlib (kotlin.collections.EmptyMap, reached through MapsKt.emptyMap()).
package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class EmptyMapping {
    private EmptyMapping() {}

    public static final Map INSTANCE = MapsKt.emptyMap();
}
