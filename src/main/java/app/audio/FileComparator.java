/*
 * One Comparator whose kind field selects the ordering. Kind 0 sorts files by name ignoring case,
 * and kinds 1, 4 and 5 sort them by exact name. Kind 2 sorts detections by the top edge of their
 * box, kind 3 sorts pairs by their Double second value, and any other kind sorts caption lines by
 * start. Elements must have the type the kind expects, or the casts throw ClassCastException.
 */
package app.audio;

import android.graphics.Rect;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import app.core.Comparisons;
import basics.Pair;
import ocr.Detection;
import runtime.Preconditions;

public final class FileComparator implements Comparator {
	public final int kind;

	@Override
	public final int compare(final Object left, final Object right) {
		switch (this.kind) {
			case 0: {
				final File leftFile = (File) left;
				final File rightFile = (File) right;
				final String leftName = leftFile.getName();
				Preconditions.checkNotNullValue("getName(...)", (Object) leftName);
				final Locale root = Locale.ROOT;
				// Both names are lower-cased with Locale.ROOT, so "a.txt" sorts before "B.txt"
				// here, while kinds 1, 4 and 5 put "B.txt" first because 'B' (66) precedes 'a'
				// (97).
				final String leftLower = leftName.toLowerCase(root);
				Preconditions.checkNotNullValue("toLowerCase(...)", (Object) leftLower);
				final String rightName = rightFile.getName();
				Preconditions.checkNotNullValue("getName(...)", (Object) rightName);
				final String rightLower = rightName.toLowerCase(root);
				Preconditions.checkNotNullValue("toLowerCase(...)", (Object) rightLower);
				return Comparisons.compareValues(leftLower, rightLower);
			}
			case 1: {
				return Comparisons.compareValues(((File) left).getName(), ((File) right).getName());
			}
			case 2: {
				final Rect leftBox = (Rect) ((Detection) left).box;
				// A detection with a null box fails this check instead of being ordered.
				Preconditions.checkNotNull(leftBox);
				final Integer leftTop = leftBox.top;
				final Rect rightBox = (Rect) ((Detection) right).box;
				Preconditions.checkNotNull(rightBox);
				return Comparisons.compareValues(leftTop, rightBox.top);
			}
			case 3: {
				// Descending by the pair's second value
				return Comparisons.compareValues((Double) ((Pair) right).second, (Double) ((Pair) left).second);
			}
			case 4: {
				return Comparisons.compareValues(((File) left).getName(), ((File) right).getName());
			}
			case 5: {
				return Comparisons.compareValues(((File) left).getName(), ((File) right).getName());
			}
			default: {
				return Comparisons.compareValues(((CaptionLine) left).start, ((CaptionLine) right).start);
			}
		}
	}

	public FileComparator(final int kind) {
		this.kind = kind;
	}
}
