/*
 * Provides several orderings through one Comparator, selected by variant, each assuming a specific
 * element type and failing with ClassCastException on another. Variants 1, 5, 6 and 7 sort files
 * by case-sensitive name; the others sort by case-insensitive name, newest modification time
 * first, text line top edge, a descending Double key, or caption start time.
 */
package app.audio;

import android.graphics.Rect;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.comparisons.ComparisonsKt;
import kotlin.Pair;

public final class FileSortComparator implements Comparator {
    public final int variant;

    public FileSortComparator(int variant) {
        this.variant = variant;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.variant) {
            case 0: {
                File file = (File) left;
                String leftName = file.getName();
                Intrinsics.checkNotNullExpressionValue(leftName, "getName(...)");
                // Locale.ROOT keeps lowercasing independent of the device language, so Track2 and
                // track1 order as track1 then Track2.
                Locale locale = Locale.ROOT;
                String leftLower = leftName.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(leftLower, "toLowerCase(...)");
                String rightName = ((File) right).getName();
                Intrinsics.checkNotNullExpressionValue(rightName, "getName(...)");
                String rightLower = rightName.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(rightLower, "toLowerCase(...)");
                return ComparisonsKt.compareValues(leftLower, rightLower);
            }
            case 1:
                // Plain String comparison is case-sensitive, so uppercase names sort before
                // lowercase ones: B.mp3 comes before a.mp3.
                return ComparisonsKt.compareValues(((File) left).getName(), ((File) right).getName());
            case 2:
                // right is passed first, so larger timestamps sort earlier and the most recently
                // modified file comes first.
                return ComparisonsKt.compareValues(Long.valueOf(((File) right).lastModified()), Long.valueOf(((File) left).lastModified()));
            case 3: {
                Rect leftBounds = ((com.google.mlkit.vision.text.Text.Line) left).getBoundingBox();
                // Both lines must have a bounding box; a null box fails the check with an
                // exception. Lines are ordered top to bottom by their top edge.
                Intrinsics.checkNotNull(leftBounds);
                Integer leftTop = Integer.valueOf(leftBounds.top);
                Rect rightBounds = ((com.google.mlkit.vision.text.Text.Line) right).getBoundingBox();
                Intrinsics.checkNotNull(rightBounds);
                return ComparisonsKt.compareValues(leftTop, Integer.valueOf(rightBounds.top));
            }
            case 4:
                // Arguments are swapped: descending by the Double held in the pair's first slot.
                return ComparisonsKt.compareValues((Double) ((Pair) right).getFirst(), (Double) ((Pair) left).getFirst());
            case 5:
                return ComparisonsKt.compareValues(((File) left).getName(), ((File) right).getName());
            case 6:
                return ComparisonsKt.compareValues(((File) left).getName(), ((File) right).getName());
            case 7:
                return ComparisonsKt.compareValues(((File) left).getName(), ((File) right).getName());
            default:
                // Any other variant expects CaptionLine elements and orders them by start time.
                return ComparisonsKt.compareValues(Double.valueOf(((CaptionLine) left).start), Double.valueOf(((CaptionLine) right).start));
        }
    }
}
