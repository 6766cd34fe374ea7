/*
 * Immutable record of a typed box at a byte position, holding its type, start offset, size and
 * body value as longs. Two headers are equal only when all four fields match.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;

public final class BoxHeader {
   public final String type;
   public final long start;
   public final long size;
   public final long body;

   public BoxHeader(String type, long start, long size, long body) {
      this.type = type;
      this.start = start;
      this.size = size;
      this.body = body;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof BoxHeader)) {
         return false;
      }
      BoxHeader box = (BoxHeader)other;
      // Longs are compared with ==, and the type with a null-allowing equals.
      return Intrinsics.areEqual(this.type, box.type) && this.start == box.start && this.size == box.size && this.body == box.body;
   }

   @Override
   public final int hashCode() {
      // Calls type.hashCode() directly, so hashing needs a non-null type, while equals allows
      // null.
      return ((this.type.hashCode() * 31 + Long.hashCode(this.start)) * 31 + Long.hashCode(this.size)) * 31 + Long.hashCode(this.body);
   }

   @Override
   public final String toString() {
      return "Box(type=" + this.type + ", start=" + this.start + ", size=" + this.size + ", body=" + this.body + ")";
   }
}
