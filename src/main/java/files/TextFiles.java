// Thin facade over kotlin-stdlib (kotlin.io.FilesKt).
package files;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class TextFiles {
    private TextFiles() {}

    /**
     * Reads the whole file as UTF-8 text.
     */
    public static String readText(File file) { return FilesKt.readText(file, Charsets.UTF_8); }

    /**
     * Replaces the file's contents with text encoded as UTF-8, creating the file if it is missing.
     */
    public static void writeText(File file, String text) { FilesKt.writeText(file, text, Charsets.UTF_8); }
}
