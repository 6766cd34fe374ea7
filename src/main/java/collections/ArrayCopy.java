// Thin facade over kotlin-stdlib (kotlin.collections.ArraysKt).
package collections;

import kotlin.collections.ArraysKt;

public final class ArrayCopy {
    private ArrayCopy() {}

    /**
     * Returns a new array with first's bytes followed by second's: {1,2} and {3} give {1,2,3}.
     */
    public static byte[] concat(byte[] first, byte[] second) { return ArraysKt.plus(first, second); }
}
