package app.audio;

// Marks short lines that look like headings with a "# " prefix.
public final class HeadingFormatter extends j1.g_2 implements i1.l_2 {
   public final int $key;
   public final double limit;

   public HeadingFormatter(double limit, int key) {
      super(1);
      this.$key = key;
      this.limit = limit;
   }

   @Override
   public final Object b(Object value) {
      switch(this.$key) {
      case 0: {
         Z0.d_2 entry = (Z0.d_2)value;
         String line = (String)entry.b;
         double size = ((Number)entry.f).doubleValue();
         Z0.a_2 flags = (Z0.a_2)entry.g;
         boolean firstFlag = (Boolean)flags.b;
         boolean secondFlag = (Boolean)flags.f;
         // Empty lines and lines of 120 or more characters are never marked. Otherwise secondFlag
         // alone forces the prefix.
         if (line.length() > 0 && line.length() < 120) {
            if (!secondFlag) {
               double limit = this.limit;
               if ((!(limit > 0.0D) || !(size >= limit * 1.2D))
                       && (!firstFlag || line.length() >= 60 || r1.q_2.d(line, ".", false))) {
                  return line;
               }
            }

            line = "# " + line;
         }

         return line;
      }
      default: {
         Z0.d_2 entry = (Z0.d_2)value;
         String line = (String)entry.b;
         double size = ((Number)entry.f).doubleValue();
         Z0.a_2 flags = (Z0.a_2)entry.g;
         if (line.length() > 0 && line.length() < 120) {
            double limit = this.limit;
            // Same rule as key 0 but without secondFlag. With limit 10, a size of 12 or more marks
            // the line; a limit of 0 or less turns the size test off.
            if (limit > 0.0D && size >= limit * 1.2D
                    || (Boolean)flags.b && line.length() < 60 && !r1.q_2.d(line, ".", false)) {
               line = "# " + line;
            }
         }

         return line;
      }
      }
   }
}
