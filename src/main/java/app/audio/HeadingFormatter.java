package app.audio;

// Marks short lines that look like headings with a "# " prefix.
public final class HeadingFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
   public final int $key;
   public final double limit;

   public HeadingFormatter(double limit, int key) {
      super(1);
      this.$key = key;
      this.limit = limit;
   }

   @Override
   public final Object invoke(Object value) {
      switch(this.$key) {
      case 0: {
         kotlin.Triple entry = (kotlin.Triple)value;
         String line = (String)entry.getFirst();
         double size = ((Number)entry.getSecond()).doubleValue();
         kotlin.Pair flags = (kotlin.Pair)entry.getThird();
         boolean firstFlag = (Boolean)flags.getFirst();
         boolean secondFlag = (Boolean)flags.getSecond();
         // Empty lines and lines of 120 or more characters are never marked. Otherwise secondFlag
         // alone forces the prefix.
         if (line.length() > 0 && line.length() < 120) {
            if (!secondFlag) {
               double limit = this.limit;
               if ((!(limit > 0.0D) || !(size >= limit * 1.2D))
                       && (!firstFlag || line.length() >= 60 || kotlin.text.StringsKt.endsWith(line, ".", false))) {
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
            double limit = this.limit;
            // Same rule as key 0 but without secondFlag. With limit 10, a size of 12 or more marks
            // the line; a limit of 0 or less turns the size test off.
            if (limit > 0.0D && size >= limit * 1.2D
                    || (Boolean)flags.getFirst() && line.length() < 60 && !kotlin.text.StringsKt.endsWith(line, ".", false)) {
               line = "# " + line;
            }
         }

         return line;
      }
      }
   }
}
