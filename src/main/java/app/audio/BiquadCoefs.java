/*
 * Immutable group of five filter coefficients, compared and hashed by value so equal sets of
 * coefficients can be found or cached as one key.
 */
package app.audio;

public final class BiquadCoefs {
   public final double b0;
   public final double b1;
   public final double b2;
   public final double a1;
   public final double a2;

   public BiquadCoefs(double b0, double b1, double b2, double a1, double a2) {
      this.b0 = b0;
      this.b1 = b1;
      this.b2 = b2;
      this.a1 = a1;
      this.a2 = a2;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof BiquadCoefs)) {
         return false;
      }
      BiquadCoefs coefs = (BiquadCoefs)other;
      // Double.compare makes NaN fields compare equal and separates 0.0 from -0.0. That keeps
      // equals consistent with hashCode, which uses Double.hashCode on the same bits.
      return Double.compare(this.b0, coefs.b0) == 0 && Double.compare(this.b1, coefs.b1) == 0 && Double.compare(this.b2, coefs.b2) == 0 && Double.compare(this.a1, coefs.a1) == 0 && Double.compare(this.a2, coefs.a2) == 0;
   }

   @Override
   public final int hashCode() {
      // Each coefficient adds to the hash in turn, multiplying by 31 at each step.
      return (((Double.hashCode(this.b0) * 31 + Double.hashCode(this.b1)) * 31 + Double.hashCode(this.b2)) * 31 + Double.hashCode(this.a1)) * 31 + Double.hashCode(this.a2);
   }

   @Override
   public final String toString() {
      return "Coef(b0=" + this.b0 + ", b1=" + this.b1 + ", b2=" + this.b2 + ", a1=" + this.a1 + ", a2=" + this.a2 + ")";
   }
}
