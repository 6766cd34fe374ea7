package app.audio;

// Marks short lines that look like headings with a "# " prefix.
public final class HeadingFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
   public final int mode;
   public final double medianSize;

   public HeadingFormatter(double medianSize, int mode) {
      super(1);
      this.mode = mode;
      this.medianSize = medianSize;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.mode) {
      case 0: {
         kotlin.Triple entry = (kotlin.Triple)value;
         String line = (String)entry.getFirst();
         double size = ((Number)entry.getSecond()).doubleValue();
         kotlin.Pair flags = (kotlin.Pair)entry.getThird();
         boolean bold = (Boolean)flags.getFirst();
         boolean headingStyle = (Boolean)flags.getSecond();
         // Empty lines and lines of 120 or more characters are never marked. Otherwise headingStyle
         // alone forces the prefix.
         if (line.length() > 0 && line.length() < 120) {
            if (!headingStyle) {
               double medianSize = this.medianSize;
               if ((!(medianSize > 0.0D) || !(size >= medianSize * 1.2D))
                       && (!bold || line.length() >= 60 || kotlin.text.StringsKt.endsWith(line, ".", false))) {
                  return line;
               }
            }

            line = "# " + line;
         }

         return line;
      }
      default: {
         kotlin.Triple entry = (kotlin.Triple)value;
         String line = (String)entry.getFirst();
         double size = ((Number)entry.getSecond()).doubleValue();
         kotlin.Pair flags = (kotlin.Pair)entry.getThird();
         if (line.length() > 0 && line.length() < 120) {
            double medianSize = this.medianSize;
            // Same rule as mode 0 but without headingStyle. With medianSize 10, a size of 12 or more marks
            // the line; a medianSize of 0 or less turns the size test off.
            if (medianSize > 0.0D && size >= medianSize * 1.2D
                    || (Boolean)flags.getFirst() && line.length() < 60 && !kotlin.text.StringsKt.endsWith(line, ".", false)) {
               line = "# " + line;
            }
         }

         return line;
      }
      }
   }
}
