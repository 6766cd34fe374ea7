/*
 * Immutable value describing one audio clip: its path plus timing, rate, pitch, gain and tone
 * settings. Equality, hashing and the text form all use the same nine fields, so two items with
 * matching settings act as one key in hash-based collections.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;

public final class AudioItem {
   public final String path;
   public final double gapMs;
   public final float rate;
   public final float pitch;
   public final double gainDb;
   public final double overlapMs;
   public final boolean tidy;
   public final float warmth;
   public final float clarity;

   public AudioItem(String path, double gapMs, float rate, float pitch, double gainDb, double overlapMs, boolean tidy, float warmth, float clarity) {
      this.path = path;
      this.gapMs = gapMs;
      this.rate = rate;
      this.pitch = pitch;
      this.gainDb = gainDb;
      this.overlapMs = overlapMs;
      this.tidy = tidy;
      this.warmth = warmth;
      this.clarity = clarity;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof AudioItem)) {
         return false;
      }
      AudioItem item = (AudioItem)other;
      // Double.compare and Float.compare count NaN as equal to NaN and 0.0 as unequal to -0.0,
      // unlike ==. So an item with a NaN gap still equals itself, and gains of 0.0 and -0.0
      // differ. Intrinsics.areEqual compares paths by equals and allows null.
      return Intrinsics.areEqual(this.path, item.path) && Double.compare(this.gapMs, item.gapMs) == 0 && Float.compare(this.rate, item.rate) == 0 && Float.compare(this.pitch, item.pitch) == 0 && Double.compare(this.gainDb, item.gainDb) == 0 && Double.compare(this.overlapMs, item.overlapMs) == 0 && this.tidy == item.tidy && Float.compare(this.warmth, item.warmth) == 0 && Float.compare(this.clarity, item.clarity) == 0;
   }

   @Override
   public final int hashCode() {
      // Calls path.hashCode() directly, so hashing needs a non-null path even though equals
      // accepts null. Each field is folded in with the usual multiply-by-31 step, in declaration
      // order.
      return (((((((this.path.hashCode() * 31 + Double.hashCode(this.gapMs)) * 31 + Float.hashCode(this.rate)) * 31 + Float.hashCode(this.pitch)) * 31 + Double.hashCode(this.gainDb)) * 31 + Double.hashCode(this.overlapMs)) * 31 + Boolean.hashCode(this.tidy)) * 31 + Float.hashCode(this.warmth)) * 31 + Float.hashCode(this.clarity);
   }

   @Override
   public final String toString() {
      // The text shows gainDb under the label gainDB, so search logs for that spelling.
      return "Item(path=" + this.path + ", gapMs=" + this.gapMs + ", rate=" + this.rate + ", pitch=" + this.pitch + ", gainDB=" + this.gainDb + ", overlapMs=" + this.overlapMs + ", tidy=" + this.tidy + ", warmth=" + this.warmth + ", clarity=" + this.clarity + ")";
   }
}
