package app.audio;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Marks a line as a heading by prefixing "# ", otherwise returns it unchanged. Mode 0 also honours
 * an explicit heading flag.
 */
public final class HeadingMarker extends Lambda implements Function1 {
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
                Triple partial = (Triple) obj;
                Intrinsics.checkNotNullParameter(partial, "<name for destructuring parameter 0>");
                str = (String) partial.getFirst();
                double size = ((Number) partial.getSecond()).doubleValue();
                Pair pair = (Pair) partial.getThird();
                boolean booleanValue = ((Boolean) pair.getFirst()).booleanValue();
                boolean booleanValue2 = ((Boolean) pair.getSecond()).booleanValue();
                // A heading needs 1-119 characters and one of three things: the explicit flag; a
                // size at least 1.2 × a positive threshold (threshold 10, size 12 qualifies); or
                // the first flag on a line under 60 characters with no trailing period.
                if (str.length() > 0 && str.length() < 120 && (booleanValue2 || ((d5 > 0.0d && size >= 1.2d * d5) || (booleanValue && str.length() < 60 && !StringsKt.endsWith(str, ".", false))))) {
                    return "# " + str;
                }
                break;
            default:
                Triple partial2 = (Triple) obj;
                Intrinsics.checkNotNullParameter(partial2, "<name for destructuring parameter 0>");
                str = (String) partial2.getFirst();
                double size2 = ((Number) partial2.getSecond()).doubleValue();
                Pair pair2 = (Pair) partial2.getThird();
                // These are the same rules as mode 0, minus the explicit-flag override.
                if (str.length() > 0 && str.length() < 120 && ((d5 > 0.0d && size2 >= 1.2d * d5) || (((Boolean) pair2.getFirst()).booleanValue() && str.length() < 60 && !StringsKt.endsWith(str, ".", false)))) {
                    return "# " + str;
                }
                break;
        }
        return str;
    }
}
