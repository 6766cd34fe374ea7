/*
 * Mutable holder of one float gain, 0.0 until set.
 */
package app.audio;

public final class Volume {
    public float gain;
}
