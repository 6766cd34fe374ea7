package app.audio2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileSplitKt {
    /**
     * Splits a path into its root and the remaining components, each returned as a File.
     */
    public static final f1.c_2 splitPath(File file) {
        List collection;
        int rootLength;
        j1.Intrinsics.e("<this>", file);
        String path = file.getPath();
        j1.Intrinsics.b(path);
        char c = File.separatorChar;
        int firstSep = r1.i_2.o(path, c, 0, false, 4);
        if (firstSep == 0) {
            if (path.length() <= 1 || path.charAt(1) != c) {
                rootLength = 1;
            } else {
                // network path: the root spans the server and share names
                int secondSep = r1.i_2.o(path, c, 2, false, 4);
                if (secondSep < 0) {
                    rootLength = 1;
                } else {
                    // With '\' as separator, "\\srv\share\a" gives root "\\srv\share\". With no
                    // separator after the share, the whole path is the root.
                    int thirdSep = r1.i_2.o(path, c, secondSep + 1, false, 4);
                    rootLength = thirdSep < 0 ? path.length() : thirdSep + 1;
                }
            }
        } else {
            // A drive prefix such as "C:\dir" keeps "C:\" as the root.
            if (firstSep > 0 && path.charAt(firstSep - 1) == ':') {
                rootLength = firstSep + 1;
            } else {
                // Otherwise the root is empty, unless the ':' check marks the whole path as the
                // root.
                rootLength = (firstSep == -1 && path.length() > 0 && CharUtils.charEquals(path.charAt(r1.i_2.m(path)), ':', false)) ? path.length() : 0;
            }
        }
        String rootPath = path.substring(0, rootLength);
        j1.Intrinsics.d("substring(...)", rootPath);
        String rest = path.substring(rootLength);
        j1.Intrinsics.d("substring(...)", rest);
        if (rest.length() == 0) {
            collection = a1.p_2.b;
        } else {
            Iterable parts = r1.i_2.v(rest, new char[]{c});
            ArrayList arrayList = new ArrayList(a1.i_2.f(parts));
            for (String part : (Iterable<String>) parts) {
                arrayList.add(new File(part));
            }
            collection = arrayList;
        }
        return new f1.c_2(new File(rootPath), collection);
    }
}
