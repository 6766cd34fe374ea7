/*
 * Turns one paragraph, given as a Triple of text, font size and a Pair of two flags, into a
 * Markdown heading by prefixing "# " when the paragraph looks like a heading; otherwise the text
 * comes back unchanged. The threshold size is fixed at construction. Mode 0 also honours the
 * second flag as an explicit heading mark, while any other mode ignores that flag and relies only
 * on size and the first flag.
 */
package app.audio;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HeadingMarker extends Lambda implements Function1 {
    public final int mode;
    /**
     * The reference font size; zero or a negative value turns off the size rule in both modes.
     */
    public final double medianSize;

    public HeadingMarker(double medianSize, int mode) {
        super(1);
        this.mode = mode;
        this.medianSize = medianSize;
    }

    @Override
    public final Object invoke(Object paragraph) {
        String line;
        double medianSize = this.medianSize;
        switch (this.mode) {
            case 0:
                Triple entry = (Triple) paragraph;
                // A null Triple is rejected before destructuring, and the element types must match
                // the casts or a ClassCastException follows.
                Intrinsics.checkNotNullParameter(entry, "<name for destructuring parameter 0>");
                line = (String) entry.getFirst();
                double size = ((Number) entry.getSecond()).doubleValue();
                Pair flags = (Pair) entry.getThird();
                boolean bold = ((Boolean) flags.getFirst()).booleanValue();
                boolean headingStyle = ((Boolean) flags.getSecond()).booleanValue();
                // A heading needs 1-119 characters and one of three things: the explicit flag; a
                // size at least 1.2 × a positive threshold (threshold 10, size 12 qualifies); or
                // the bold flag on a line under 60 characters with no trailing period.
                if (line.length() > 0 && line.length() < 120 && (headingStyle || ((medianSize > 0.0d && size >= 1.2d * medianSize) || (bold && line.length() < 60 && !StringsKt.endsWith(line, ".", false))))) {
                    return "# " + line;
                }
                break;
            default:
                Triple row = (Triple) paragraph;
                Intrinsics.checkNotNullParameter(row, "<name for destructuring parameter 0>");
                line = (String) row.getFirst();
                double rowSize = ((Number) row.getSecond()).doubleValue();
                Pair rowFlags = (Pair) row.getThird();
                // The same test as mode 0 without the explicit flag. With threshold 10, a 13-point
                // line of 130 characters stays plain because of the 120-character limit, and an
                // empty line always stays plain.
                if (line.length() > 0 && line.length() < 120 && ((medianSize > 0.0d && rowSize >= 1.2d * medianSize) || (((Boolean) rowFlags.getFirst()).booleanValue() && line.length() < 60 && !StringsKt.endsWith(line, ".", false)))) {
                    return "# " + line;
                }
                break;
        }
        // Both modes fall through to here when the test fails, returning the text without a
        // prefix.
        return line;
    }
}
