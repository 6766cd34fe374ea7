package util;

import androidx.core.util.Pair;

/** A path prefix and its handler, as the asset loader's routes list them. */
public final class PathEntry extends Pair<Object, Object> {
    public PathEntry(Object first, Object second) {
        super(first, second);
    }
}
