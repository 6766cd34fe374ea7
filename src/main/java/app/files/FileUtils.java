// Thin facade over kotlin-stdlib (kotlin.io.FilesKt).
package app.files;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class FileUtils {
    private FileUtils() {}

    public static boolean deleteRecursively(File file) { return FilesKt.deleteRecursively(file); }

    public static String extension(File file) { return FilesKt.getExtension(file); }

    public static String nameWithoutExtension(File file) { return FilesKt.getNameWithoutExtension(file); }

    public static String readText(File file) { return FilesKt.readText(file, Charsets.UTF_8); }

    public static void writeText(File file, String text) { FilesKt.writeText(file, text, Charsets.UTF_8); }

    public static File relativize(File file, File base) { return FilesKt.relativeTo(file, base); }
}
