package app.audio;

import base.Pair;
import base.Partial;
import functions.FrameRenderer;
import runtime.Checks;
import runtime.LambdaBase;
import text.TextChecks;

/**
 * Marks a line as a heading by prefixing "# ", otherwise returns it unchanged. Mode 0 also honours
 * an explicit heading flag.
 */
public final class HeadingMarker extends LambdaBase implements FrameRenderer {
    public final int mode;
    public final double thresh;

    public HeadingMarker(double d5, int i5) {
        super(1);
        this.mode = i5;
        this.thresh = d5;
    }

    @Override
    public final Object invoke(Object obj) {
        String str;
        int i5 = this.mode;
        double d5 = this.thresh;
        switch (i5) {
            case 0:
                Partial partial = (Partial) obj;
                Checks.requireParam("<name for destructuring parameter 0>", partial);
                str = (String) partial.first;
                double size = ((Number) partial.second).doubleValue();
                Pair pair = (Pair) partial.third;
                boolean booleanValue = ((Boolean) pair.first).booleanValue();
                boolean booleanValue2 = ((Boolean) pair.second).booleanValue();
                // A heading needs 1-119 characters and one of three things: the explicit flag; a
                // size at least 1.2 × a positive threshold (threshold 10, size 12 qualifies); or
                // the first flag on a line under 60 characters with no trailing period.
                if (str.length() > 0 && str.length() < 120 && (booleanValue2 || ((d5 > 0.0d && size >= 1.2d * d5) || (booleanValue && str.length() < 60 && !TextChecks.endsWith(str, ".", false))))) {
                    return "# " + str;
                }
                break;
            default:
                Partial partial2 = (Partial) obj;
                Checks.requireParam("<name for destructuring parameter 0>", partial2);
                str = (String) partial2.first;
                double size2 = ((Number) partial2.second).doubleValue();
                Pair pair2 = (Pair) partial2.third;
                // These are the same rules as mode 0, minus the explicit-flag override.
                if (str.length() > 0 && str.length() < 120 && ((d5 > 0.0d && size2 >= 1.2d * d5) || (((Boolean) pair2.first).booleanValue() && str.length() < 60 && !TextChecks.endsWith(str, ".", false)))) {
                    return "# " + str;
                }
                break;
        }
        return str;
    }
}
