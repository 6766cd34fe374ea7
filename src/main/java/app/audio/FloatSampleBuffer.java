/*
 * Growable mono float buffer that mixes sample arrays into itself at time offsets, using a fixed
 * rate of 44,100 samples per second.
 */
package app.audio;

import java.util.Arrays;

public final class FloatSampleBuffer implements SampleSource {
   public float[] samples;

   public FloatSampleBuffer() {
      this.samples = new float[0];
   }

   public FloatSampleBuffer(float[] samples) {
      this.samples = samples;
   }

   public static void addSamples(FloatSampleBuffer buffer, float[] other, double offsetSeconds) {
      // Mixes at unit gain, so the samples are added unscaled.
      buffer.mixSamples(offsetSeconds, 1.0F, other);
   }

   @Override
   public int size() {
      return this.samples.length;
   }

   // Adds other, scaled by gain, starting at offsetSeconds at 44.1 kHz; grows the buffer when needed.
   public void mixSamples(double offsetSeconds, float gain, float[] other) {
      // The cast truncates toward zero: 0.5 s gives start 22050, and 0.00001 s gives start 0. A
      // negative offset gives a negative start, which fails on the first write, so offsets must be
      // zero or more.
      int start = (int)(offsetSeconds * 44100.0);
      int end = other.length + start;
      float[] current = this.samples;
      // The buffer only grows, and copyOf pads the new tail with zeros. For example, length 10, 5
      // samples at start 8 gives end 13, so the buffer grows to 13. The old array is replaced, so
      // any caller still holding it no longer sees new writes.
      if (end > current.length) {
         this.samples = Arrays.copyOf(current, other.length + start);
      }

      int length = other.length;

      for(int i = 0; i < length; ++i) {
         float[] target = this.samples;
         int index = start + i;
         float existing = target[index];
         // Adds onto what is already there, so overlapping clips sum. There is no clipping, and
         // results can go past ±1.
         target[index] = other[i] * gain + existing;
      }

   }

   /**
    * Returns the live array, not a copy. After a later mix grows the buffer, this reference is out
    * of date.
    */
   public float[] getSamples() {
      return this.samples;
   }

   public void setSamples(float[] samples) {
      this.samples = samples;
   }

   @Override
   public float get(int index) {
      return this.samples[index];
   }
}
