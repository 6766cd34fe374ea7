// Thin facade over kotlin-stdlib (kotlin.collections.MapsKt).
package collections;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class MapBuilders {
    private MapBuilders() {}

    public static Map mapOf(Pair... pairs) { return MapsKt.mapOf(pairs); }
}
