// Thin facade over kotlin-stdlib (kotlin.text.StringsKt, kotlin.io.FilesKt).
package app.text;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class BuilderChecks {
    private BuilderChecks() {}

    public static boolean startsWith(String s, String prefix) { return StringsKt.startsWith(s, prefix, false); }

    public static String replace(String s, String oldValue, String newValue) { return StringsKt.replace(s, oldValue, newValue, false); }

    /** The path with the platform separator replaced by '/' (File.invariantSeparatorsPath). */
    public static String normalizeSeparators(String path) { return FilesKt.getInvariantSeparatorsPath(new File(path)); }
}
