/*
 * Mutable holder for one float, so that several pieces of code can read and update a shared value
 * through one reference.
 */
package app.audio;

public final class FloatRef {
   public float element;
}
