/*
 * Immutable set of five colour ints for background, text, lines, ink and accent, compared and
 * hashed by value. Getters exist for four of them, and ink is read through its field.
 */
package app.audio;

public final class Theme {
   public final int bgColor;
   public final int textColor;
   public final int lineColor;
   public final int ink;
   public final int accent;

   public Theme(int bgColor, int textColor, int lineColor, int ink, int accent) {
      this.bgColor = bgColor;
      this.textColor = textColor;
      this.lineColor = lineColor;
      this.ink = ink;
      this.accent = accent;
   }

   public final int getBgColor() {
      return this.bgColor;
   }

   public final int getAccent() {
      return this.accent;
   }

   public final int getTextColor() {
      return this.textColor;
   }

   public final int getLineColor() {
      return this.lineColor;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof Theme)) {
         return false;
      }
      Theme theme = (Theme)other;
      // Two themes are equal only when all five colour ints match exactly, alpha bits included.
      return this.bgColor == theme.bgColor && this.textColor == theme.textColor && this.lineColor == theme.lineColor && this.ink == theme.ink && this.accent == theme.accent;
   }

   @Override
   public final int hashCode() {
      // Integer.hashCode returns the value itself, so the hash is the five colours folded in field
      // order with a multiplier of 31.
      return (((Integer.hashCode(this.bgColor) * 31 + Integer.hashCode(this.textColor)) * 31 + Integer.hashCode(this.lineColor)) * 31 + Integer.hashCode(this.ink)) * 31 + Integer.hashCode(this.accent);
   }

   @Override
   public final String toString() {
      // The first three colours print under the labels a, b and c rather than their field names.
      return "Theme(a=" + this.bgColor + ", b=" + this.textColor + ", c=" + this.lineColor + ", ink=" + this.ink + ", accent=" + this.accent + ")";
   }
}
