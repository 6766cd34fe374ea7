/*
 * Integer helpers for bit length and carry-less remainder.
 */
package app.core;

public abstract class IntMath {
    /**
     * Counts unsigned right shifts until zero, so 8 gives 3, 1 gives 0, 0 gives -1, and any
     * negative value gives 31.
     */
    public static int floorLog2(int value) {
        int log = -1;
        while (value != 0) {
            value >>>= 1;
            log++;
        }
        return log;
    }

    // Remainder of carry-less (GF(2) polynomial) division
    public static int modulo(int dividend, int divisor) {
        if (divisor == 0) {
            System.err.println("Error: to be divided by 0");
            return 0;
        }
        // Each step XORs the divisor, aligned under the dividend's top bit, which clears that bit;
        // for example 13 mod 5 gives 13^10=7, then 7^5=2.
        while (floorLog2(dividend) >= floorLog2(divisor)) {
            dividend ^= divisor << (floorLog2(dividend) - floorLog2(divisor));
        }
        return dividend;
    }
}
