/*
 * Scrambles an int by multiplying, rotating left 15 bits and multiplying again.
 */
package app.core;

public abstract class Murmur3Hash {
    public static int mix(int hash) {
        // The products are computed in long and then truncated back to int.
        return (int) (Integer.rotateLeft((int) (hash * -862048943L), 15) * 461845907L);
    }
}
