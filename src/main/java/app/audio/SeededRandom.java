/*
 * Produces repeatable pseudo-random numbers from one 64-bit state. Both methods advance that
 * state, so mixing calls to them changes the sequence each one yields.
 */
package app.audio;

// Linear congruential generator used for noise.
public final class SeededRandom {
   public long state;

   public SeededRandom(long seed) {
      this.state = seed;
   }

   public float nextSignedFloat() {
      this.state = this.state * 6364136223846793005L + 1442695040888963407L;
      // The unsigned shift keeps the value non-negative, and mod 2,000,000 gives 0..1,999,999.
      // Scaling then maps that to -1.0 up to 0.999999, in steps of 1e-6.
      return (float)((this.state >>> 11) % 2000000L) / 1000000.0F - 1.0F;
   }

   public double nextDouble() {
      this.state = this.state * 6364136223846793005L + 1442695040888963407L;
      // Uses the top 31 bits, mod 100,000, giving 0.0 to 0.99999 in steps of 1e-5.
      return (double)((this.state >>> 33) % 100000L) / 100000.0;
   }
}
