// Thin facade over kotlin-stdlib (kotlin.io.FilesKt).
package files;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class FileUtils {
    private FileUtils() {}

    public static String extension(File file) { return FilesKt.getExtension(file); }

    public static void appendText(File file, String text) { FilesKt.appendText(file, text, Charsets.UTF_8); }
}
