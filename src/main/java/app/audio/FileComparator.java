package app.audio;

import android.graphics.Rect;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import app.core.Comparisons;
import basics.Pair;
import ocr.Detection;
import runtime.Preconditions;

/**
 * One comparator serves several kinds. The argument types must match the kind, or compare throws a
 * ClassCastException.
 */
public final class FileComparator implements Comparator {
	public final int kind;

	@Override
	public final int compare(final Object o, final Object o2) {
		switch (this.kind) {
			// Kind 0 orders names case-insensitively using Locale.ROOT.
			case 0: {
				final File file = (File) o;
				final File file2 = (File) o2;
				final String name = file.getName();
				Preconditions.checkNotNullValue("getName(...)", (Object) name);
				final Locale root = Locale.ROOT;
				final String lowerCase = name.toLowerCase(root);
				Preconditions.checkNotNullValue("toLowerCase(...)", (Object) lowerCase);
				final String name2 = file2.getName();
				Preconditions.checkNotNullValue("getName(...)", (Object) name2);
				final String lowerCase2 = name2.toLowerCase(root);
				Preconditions.checkNotNullValue("toLowerCase(...)", (Object) lowerCase2);
				return Comparisons.compareValues(lowerCase, lowerCase2);
			}
			// Kinds 1, 4 and 5 compare names exactly, so the ordering is case-sensitive.
			case 1: {
				return Comparisons.compareValues(((File) o).getName(), ((File) o2).getName());
			}
			case 2: {
				// Kind 2 orders detections top to bottom by box top; a null box fails the check.
				final Rect rect = (Rect) ((Detection) o).box;
				Preconditions.checkNotNull(rect);
				final Integer value = rect.top;
				final Rect rect2 = (Rect) ((Detection) o2).box;
				Preconditions.checkNotNull(rect2);
				return Comparisons.compareValues(value, rect2.top);
			}
			case 3: {
				// Descending by the pair's second value
				return Comparisons.compareValues((Double) ((Pair) o2).second, (Double) ((Pair) o).second);
			}
			case 4: {
				return Comparisons.compareValues(((File) o).getName(), ((File) o2).getName());
			}
			case 5: {
				return Comparisons.compareValues(((File) o).getName(), ((File) o2).getName());
			}
			// Every other kind orders caption lines by their start.
			default: {
				return Comparisons.compareValues(((CaptionLine) o).start, ((CaptionLine) o2).start);
			}
		}
	}

	public FileComparator(final int kind) {
		this.kind = kind;
	}
}
