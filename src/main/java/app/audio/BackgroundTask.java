/*
 * Runs one of four housekeeping jobs on whatever thread executes it, chosen by taskId, with target
 * holding that job's input. Job 0 prunes the listen-*.wav files in the support directory by size.
 * Job 1 clears temporary audio, unused shared files and trashed book folders. Job 2 deletes one
 * file or folder tree, and job 3 calls a supplied function. Any other taskId does nothing, and a
 * target whose type does not match the job makes the cast in run throw ClassCastException.
 */
package app.audio;



import com.ixrivio.khbros.audiobook.MainActivity;


import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;



import kotlin.collections.CollectionsKt;

import kotlin.io.FilesKt;


import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;


import kotlin.text.StringsKt;



public final class BackgroundTask implements Runnable {
    /**
     * Selects the job in run: 0, 1, 2 or 3; any other value makes run return at once.
     */
    public final int taskId;
    /**
     * Job input: a path String to spare for 0, a MainActivity for 1, a File for 2 and a Function0
     * for 3.
     */
    public final Object target;

    public BackgroundTask(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        // Loop counter used only by job 1's scan of the books root; no earlier step changes it, so
        // it is still zero there.
        int i = 0;
        switch (this.taskId) {
            case 0:
                // listFiles returns null when the directory is missing or unreadable; an empty
                // array is used instead, so the job finds nothing and deletes nothing.
                File[] listenFiles = BookStore.supportDir().listFiles();
                if (listenFiles == null) {
                    listenFiles = new File[0];
                }
                ArrayList listenWavs = new ArrayList();
                int length = listenFiles.length;
                int fileIndex = 0;
                while (fileIndex < length) {
                    File file = listenFiles[fileIndex];
                    String name = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    // A candidate's name must both start with listen- and end with .wav, matched
                    // case-sensitively.
                    if (StringsKt.startsWith(name, "listen-", false)) {
                        String fileName = file.getName();
                        Intrinsics.checkNotNullExpressionValue(fileName, "getName(...)");
                        if (StringsKt.endsWith(fileName, ".wav", false)) {
                            listenWavs.add(file);
                        }
                    }
                    fileIndex++;
                }
                // after the first three sorted files, delete the rest once their running size passes 300 MB,
                // sparing the path given as target
                Iterator it = CollectionsKt.sortedWith(listenWavs, new FileSortComparator(2)).iterator();
                // May be null; then no listed path equals it and nothing is spared.
                String sparedPath = (String) this.target;
                long totalLength = 0;
                int index = 0;
                while (it.hasNext()) {
                    Object next = it.next();
                    int nextIndex = index + 1;
                    // Guards against the index wrapping past Integer.MAX_VALUE by throwing rather
                    // than going on with a negative index.
                    if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    File listenFile = (File) next;
                    // The running total counts every file seen so far, including deleted and
                    // spared ones, so once it passes the limit each later file past the first
                    // three is deleted unless spared.
                    totalLength += listenFile.length();
                    // 314572800 bytes is 300 × 1024 × 1024. Example: four 100 MB files give totals
                    // of 100, 200, 300 and 400 MB, so only the fourth, at index 3 with 400 MB, is
                    // deleted, because 300 MB is not above the limit.
                    if (index >= 3 && totalLength > 314572800L && !Intrinsics.areEqual(listenFile.getPath(), sparedPath)) {
                        listenFile.delete();
                    }
                    index = nextIndex;
                }
                return;
            case 1:
                // Job 1 deletes every listen-*.wav in the support directory with no size limit and
                // no spared path, then spool files, then share entries, then trash folders; a null
                // listing skips only its own step.
                final MainActivity mainActivity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                File[] supportFiles = BookStore.supportDir().listFiles();
                if (supportFiles != null) {
                    ArrayList supportWavs = new ArrayList();
                    for (File supportFile : supportFiles) {
                        String name = supportFile.getName();
                        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                        if (StringsKt.startsWith(name, "listen-", false)) {
                            String fileName = supportFile.getName();
                            Intrinsics.checkNotNullExpressionValue(fileName, "getName(...)");
                            if (StringsKt.endsWith(fileName, ".wav", false)) {
                                supportWavs.add(supportFile);
                            }
                        }
                    }
                    Iterator listenIt = supportWavs.iterator();
                    while (listenIt.hasNext()) {
                        ((File) listenIt.next()).delete();
                    }
                }
                File[] cacheFiles = BookStore.context().getCacheDir().listFiles();
                if (cacheFiles != null) {
                    ArrayList spoolFiles = new ArrayList();
                    for (File cacheFile : cacheFiles) {
                        String cacheName = cacheFile.getName();
                        Intrinsics.checkNotNullExpressionValue(cacheName, "getName(...)");
                        // Cache files must match spool-*.f32 exactly, case-sensitively; all other
                        // cache files are left alone.
                        if (StringsKt.startsWith(cacheName, "spool-", false)) {
                            String spoolName = cacheFile.getName();
                            Intrinsics.checkNotNullExpressionValue(spoolName, "getName(...)");
                            if (StringsKt.endsWith(spoolName, ".f32", false)) {
                                spoolFiles.add(cacheFile);
                            }
                        }
                    }
                    Iterator spoolIt = spoolFiles.iterator();
                    while (spoolIt.hasNext()) {
                        ((File) spoolIt.next()).delete();
                    }
                }
                // A share entry survives if its path is in this set or is a key in
                // MainActivity.pathUseCounts; anything else under cache/share is deleted, folders
                // with their contents.
                HashSet keptPaths = mainActivity.keepOutPaths();
                File[] shareFiles = new File(BookStore.context().getCacheDir(), "share").listFiles();
                if (shareFiles != null) {
                    int shareCount = shareFiles.length;
                    int shareIndex = 0;
                    while (shareIndex < shareCount) {
                        File shareFile = shareFiles[shareIndex];
                        if (!keptPaths.contains(shareFile.getPath())) {
                            String path = shareFile.getPath();
                            Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
                            boolean containsKey = false;
                            HashMap map = MainActivity.pathUseCounts;
                            // The key check holds the map's own monitor while it reads.
                            synchronized (map) {
                                containsKey = map.containsKey(path);
                            }
                            if (!containsKey) {
                                FilesKt.deleteRecursively(shareFile);
                            }
                        }
                        shareIndex++;
                    }
                }
                File[] bookFiles = BookStore.booksRoot().listFiles();
                if (bookFiles != null) {
                    ArrayList trashFiles = new ArrayList();
                    int bookCount = bookFiles.length;
                    while (i < bookCount) {
                        File bookFile = bookFiles[i];
                        String bookName = bookFile.getName();
                        Intrinsics.checkNotNullExpressionValue(bookName, "getName(...)");
                        // Only entries directly under the books root whose names start with
                        // .trash- are removed, each together with everything inside it.
                        if (StringsKt.startsWith(bookName, ".trash-", false)) {
                            trashFiles.add(bookFile);
                        }
                        i++;
                    }
                    Iterator trashIt = trashFiles.iterator();
                    while (trashIt.hasNext()) {
                        File trashFile = (File) trashIt.next();
                        Intrinsics.checkNotNull(trashFile);
                        FilesKt.deleteRecursively(trashFile);
                    }
                }
                return;
            case 2:
                File targetFile = (File) this.target;
                // Job 2 removes the target, and a folder goes with all its contents.
                Intrinsics.checkNotNullParameter(targetFile, "$t");
                FilesKt.deleteRecursively(targetFile);
                return;
            case 3:
                Function0 handler = (Function0) this.target;
                // Job 3 throws NullPointerException for a null function before calling it;
                // whatever the function returns is dropped.
                Intrinsics.checkNotNullParameter(handler, "$tmp0");
                handler.invoke();
                return;
            default:
                return;
        }
    }
}
