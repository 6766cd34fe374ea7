// Thin facade over kotlin-stdlib (kotlin.io.FilesKt).
package io;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class FileUtils {
    private FileUtils() {}

    public static byte[] readBytes(File file) { return FilesKt.readBytes(file); }

    public static String nameWithoutExtension(File file) { return FilesKt.getNameWithoutExtension(file); }

    /** copyTo whose mask bits (overwrite 2, buffer size 4) mark the arguments that take their defaults. */
    public static File copyTo(File source, File target, boolean overwrite, int mask) { return FilesKt.copyTo(source, target, (mask & 2) != 0 ? false : overwrite, 8192); }

    public static boolean delete(File file) { return FilesKt.deleteRecursively(file); }

    public static String readText(File file) { return FilesKt.readText(file, Charsets.UTF_8); }

    public static void writeText(File file, String text) { FilesKt.writeText(file, text, Charsets.UTF_8); }

    public static void writeBytes(File file, byte[] bytes) { FilesKt.writeBytes(file, bytes); }
}
