/*
 * Splits a File's path into a root prefix and the list of name segments that follow it, returning
 * both as FilePathComponents. The root length is chosen by pattern: a single leading separator, a
 * network prefix of two separators plus server and share, a drive letter ending in a colon, or
 * nothing for a relative path.
 */
package app.audio2;

import kotlin.text.CharsKt;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilePathComponents;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class FileSplitKt {
    public static final FilePathComponents splitPath(File file) {
        List components;
        int rootLength;
        Intrinsics.checkNotNullParameter(file, "<this>");
        String path = file.getPath();
        Intrinsics.checkNotNull(path);
        char separator = File.separatorChar;
        int firstSep = StringsKt.indexOf(path, separator, 0, false);
        if (firstSep == 0) {
            // With one leading separator the root is just that character, so "/usr/lib" gives root
            // "/" and segments "usr" and "lib".
            if (path.length() <= 1 || path.charAt(1) != separator) {
                rootLength = 1;
            } else {
                // network path: the root spans the server and share names
                int secondSep = StringsKt.indexOf(path, separator, 2, false);
                // With only "\\server" and no further separator, the root falls back to the first
                // separator alone.
                if (secondSep < 0) {
                    rootLength = 1;
                } else {
                    int thirdSep = StringsKt.indexOf(path, separator, secondSep + 1, false);
                    // For "\\server\share\dir" the root runs through the separator after "share";
                    // without that separator the whole path is the root.
                    rootLength = thirdSep < 0 ? path.length() : thirdSep + 1;
                }
            }
        } else {
            // A drive prefix such as "C:\dir" has firstSep 2 and a colon before it, so the root is
            // "C:\" with length 3.
            if (firstSep > 0 && path.charAt(firstSep - 1) == ':') {
                rootLength = firstSep + 1;
            } else {
                // A path with no separator that ends in a colon, such as "C:", is all root; any
                // other path counts as relative and gets an empty root.
                rootLength = (firstSep == -1 && path.length() > 0 && CharsKt.equals(path.charAt(StringsKt.getLastIndex(path)), ':', false)) ? path.length() : 0;
            }
        }
        String rootPath = path.substring(0, rootLength);
        Intrinsics.checkNotNullExpressionValue(rootPath, "substring(...)");
        String rest = path.substring(rootLength);
        Intrinsics.checkNotNullExpressionValue(rest, "substring(...)");
        if (rest.length() == 0) {
            components = CollectionsKt.emptyList();
        } else {
            // Empty pieces are kept, so "a//b" yields an empty-named File between "a" and "b".
            Iterable parts = StringsKt.split(rest, new char[]{separator}, false, 0);
            ArrayList files = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
            for (String part : (Iterable<String>) parts) {
                files.add(new File(part));
            }
            components = files;
        }
        return new FilePathComponents(new File(rootPath), components);
    }
}
