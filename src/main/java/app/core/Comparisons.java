// Thin facade over kotlin-stdlib (kotlin.comparisons.ComparisonsKt).
package app.core;

import kotlin.comparisons.ComparisonsKt;

public final class Comparisons {
    private Comparisons() {}

    public static int compareValues(Comparable a, Comparable b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
