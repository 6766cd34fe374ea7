package app.audio;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;


import com.ixrivio.khbros.audiobook.MainActivity;


import java.io.File;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;



import kotlin.collections.CollectionsKt;

import kotlin.io.FilesKt;


import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;


import kotlin.text.StringsKt;



/**
 * Runs one of several jobs chosen by taskId. Each id expects a different type of target, and a
 * mismatched target fails on the cast.
 */
public final class BackgroundTask implements Runnable {
    public final int taskId;
    public final Object target;

    public BackgroundTask(int i, Object target) {
        this.taskId = i;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = 0;
        switch (this.taskId) {
            case 0:
                String str = MainActivity.appVersion;
                File[] listenFiles = BookStore.supportDir().listFiles();
                // listFiles returns null for a missing or unreadable directory. Here that counts
                // as empty.
                if (listenFiles == null) {
                    listenFiles = new File[0];
                }
                ArrayList arrayList = new ArrayList();
                int length = listenFiles.length;
                int i2 = 0;
                while (i2 < length) {
                    File file = listenFiles[i2];
                    String name = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    if (StringsKt.startsWith(name, "listen-", false)) {
                        String name2 = file.getName();
                        Intrinsics.checkNotNullExpressionValue(name2, "getName(...)");
                        if (StringsKt.endsWith(name2, ".wav", false)) {
                            arrayList.add(file);
                        }
                    }
                    i2++;
                }
                // after the first three sorted files, delete the rest once their running size passes 300 MB,
                // sparing the path given as target
                Iterator it = CollectionsKt.sortedWith(arrayList, new FileSortComparator(2)).iterator();
                String str2 = (String) this.target;
                long totalLength = 0;
                int i3 = 0;
                while (it.hasNext()) {
                    Object next = it.next();
                    int i4 = i3 + 1;
                    // Guards the index against int overflow before it is used to spare the first
                    // three files.
                    if (i3 < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    File file2 = (File) next;
                    totalLength += file2.length();
                    // 314572800 is 300 × 1024 × 1024. The first three files count toward the total
                    // but are never deleted. With four 100 MB files, the total reaches 400 MB at
                    // the fourth, so only that one is removed. Failed deletes are ignored.
                    if (i3 >= 3 && totalLength > 314572800L && !Intrinsics.areEqual(file2.getPath(), str2)) {
                        file2.delete();
                    }
                    i3 = i4;
                }
                return;
            // Clears every listen-*.wav in the support dir and every spool-*.f32 in the cache. It
            // also clears share entries that are not in use, and all .trash- entries under the
            // books root.
            case 1:
                String str3 = MainActivity.appVersion;
                final MainActivity mainActivity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                File[] supportFiles = BookStore.supportDir().listFiles();
                if (supportFiles != null) {
                    ArrayList arrayList2 = new ArrayList();
                    for (File file3 : supportFiles) {
                        String name3 = file3.getName();
                        Intrinsics.checkNotNullExpressionValue(name3, "getName(...)");
                        if (StringsKt.startsWith(name3, "listen-", false)) {
                            String name4 = file3.getName();
                            Intrinsics.checkNotNullExpressionValue(name4, "getName(...)");
                            if (StringsKt.endsWith(name4, ".wav", false)) {
                                arrayList2.add(file3);
                            }
                        }
                    }
                    Iterator it2 = arrayList2.iterator();
                    while (it2.hasNext()) {
                        ((File) it2.next()).delete();
                    }
                }
                File[] cacheFiles = BookStore.context().getCacheDir().listFiles();
                if (cacheFiles != null) {
                    ArrayList arrayList3 = new ArrayList();
                    for (File file4 : cacheFiles) {
                        String name5 = file4.getName();
                        Intrinsics.checkNotNullExpressionValue(name5, "getName(...)");
                        if (StringsKt.startsWith(name5, "spool-", false)) {
                            String name6 = file4.getName();
                            Intrinsics.checkNotNullExpressionValue(name6, "getName(...)");
                            if (StringsKt.endsWith(name6, ".f32", false)) {
                                arrayList3.add(file4);
                            }
                        }
                    }
                    Iterator it3 = arrayList3.iterator();
                    while (it3.hasNext()) {
                        ((File) it3.next()).delete();
                    }
                }
                HashSet keptPaths = mainActivity.keepOutPaths();
                File[] shareFiles = new File(BookStore.context().getCacheDir(), "share").listFiles();
                if (shareFiles != null) {
                    int length2 = shareFiles.length;
                    int i5 = 0;
                    while (i5 < length2) {
                        File file5 = shareFiles[i5];
                        // A share entry survives if its path is kept by the activity or still has
                        // a use count. The shared count map is read under its own lock.
                        if (!keptPaths.contains(file5.getPath())) {
                            String path = file5.getPath();
                            Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
                            boolean containsKey = false;
                            HashMap map = MainActivity.pathUseCounts;
                            synchronized (map) {
                                containsKey = map.containsKey(path);
                            }
                            if (!containsKey) {
                                FilesKt.deleteRecursively(file5);
                            }
                        }
                        i5++;
                    }
                }
                File[] bookFiles = BookStore.booksRoot().listFiles();
                if (bookFiles != null) {
                    ArrayList arrayList4 = new ArrayList();
                    int length3 = bookFiles.length;
                    // i is still 0 from the start of run. This loop is its only user.
                    while (i < length3) {
                        File file6 = bookFiles[i];
                        String name7 = file6.getName();
                        Intrinsics.checkNotNullExpressionValue(name7, "getName(...)");
                        if (StringsKt.startsWith(name7, ".trash-", false)) {
                            arrayList4.add(file6);
                        }
                        i++;
                    }
                    Iterator it4 = arrayList4.iterator();
                    while (it4.hasNext()) {
                        File trashFile = (File) it4.next();
                        Intrinsics.checkNotNull(trashFile);
                        FilesKt.deleteRecursively(trashFile);
                    }
                }
                return;
            case 2:
                File file7 = (File) this.target;
                Intrinsics.checkNotNullParameter(file7, "$t");
                // Removes the target and everything under it.
                FilesKt.deleteRecursively(file7);
                return;
            case 3:
                Function0 handler = (Function0) this.target;
                Intrinsics.checkNotNullParameter(handler, "$tmp0");
                handler.invoke();
                return;
            default:
                return;
        }
    }
}
