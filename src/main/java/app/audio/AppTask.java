/*
 * A set of nine no-argument tasks, each a shared constant whose kind picks one branch of invoke().
 * The branches clear the active download set, build a JSON list of books from project folders,
 * shut down background work, read or finish export state, choose a worker thread count from CPU
 * clock speeds, kill the helper process, load two fonts, or read the video cancel flag. They read
 * and write static state in DownloadState, AudioExporter, VideoExporter and HelperProcess, so each
 * result depends on what other code has set there. Any throwable from a branch reaches the caller
 * unchanged.
 */
package app.audio;

import kotlin.ranges.RangesKt;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.ixrivio.khbros.audiobook.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;
import app.audio2.SharedFlags;

/**
 * One instance per kind; invoke() switches on kind. All constants share arity 0 and differ only in
 * kind, which matches the case labels below.
 */
public final class AppTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final AppTask CLEAR_ACTIVE;
    public static final AppTask THREAD_COUNT;
    public static final AppTask KILL_PROCESS;
    public static final AppTask LIST_PROJECTS;
    public static final AppTask LOAD_FONTS;
    public static final AppTask VIDEO_CANCELLED;
    public static final AppTask EXPORT_CANCELLED;
    public static final AppTask STOP_BACKGROUND_WORK;
    public static final AppTask EXPORT_FINISHED;
    /**
     * Selects the branch in invoke(): values 0 to 7 have their own case, while 8 and any other
     * value fall to the default branch.
     */
    public final int kind;

    static {
        // Arity 0 matches invoke() taking no arguments; the kind numbers given here must stay in
        // step with the switch labels.
        int arity = 0;
        CLEAR_ACTIVE = new AppTask(arity, 0);
        LIST_PROJECTS = new AppTask(arity, 1);
        STOP_BACKGROUND_WORK = new AppTask(arity, 2);
        EXPORT_CANCELLED = new AppTask(arity, 3);
        EXPORT_FINISHED = new AppTask(arity, 4);
        THREAD_COUNT = new AppTask(arity, 5);
        KILL_PROCESS = new AppTask(arity, 6);
        LOAD_FONTS = new AppTask(arity, 7);
        VIDEO_CANCELLED = new AppTask(arity, 8);
    }

    public AppTask(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            kotlin.jvm.functions.Function1 listener;
            kotlin.Unit unit = kotlin.Unit.INSTANCE;
            switch(this.kind) {
                // The set is cleared and the listener is told false only when something was in it,
                // so an already empty set sends no notification.
                case 0:
                    HashSet<String> active = DownloadState.active;
                    if(!active.isEmpty()) {
                        active.clear();
                        listener = DownloadState.listener;
                        if(listener != null) {
                            listener.invoke(Boolean.FALSE);
                        }
                    }
                    return unit;
                // Builds {"books": [...]} with one summary per usable subfolder of the books root.
                case 1:
                    ArrayList entries = new ArrayList();
                    File root = BookStore.booksRoot();
                    File[] files = root.listFiles();
                    // listFiles() returns null when the root is missing or unreadable; treating
                    // that as no entries gives an empty books array instead of a failure.
                    if(files == null) {
                        files = new File[0];
                    }
                    for(int index = 0; index < files.length; ++index) {
                        File dir = files[index];
                        String name = dir.getName();
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                        // skip hidden entries
                        if(!kotlin.text.StringsKt.startsWith(name, ".", false)) {
                            // Folders whose names start with "." and folders without project.json
                            // are skipped without notice.
                            File projectFile = new File(dir, "project.json");
                            if(projectFile.exists()) {
                                JSONObject project = null;
                                try {
                                    project = new JSONObject(kotlin.io.FilesKt.readText(projectFile, kotlin.text.Charsets.UTF_8));
                                }
                                catch(Exception unused_ex) {
                                }
                                // A project.json that cannot be read or parsed leaves project
                                // null, so that folder is left out instead of failing the whole
                                // list.
                                if(project == null) {
                                    continue;
                                }
                                kotlin.Pair[] fields = {new kotlin.Pair("id", dir.getName()), new kotlin.Pair("title", project.opt("title")), new kotlin.Pair("author", project.opt("author")), new kotlin.Pair("updated", project.opt("updated")), null};
                                // Only a missing language gets a default, "auto"; title, author
                                // and updated are copied as opt() returns them, which is null for
                                // an absent key.
                                Object language = project.opt("language");
                                if(language == null) {
                                    language = "auto";
                                }
                                fields[4] = new kotlin.Pair("language", language);
                                JSONObject summary = JsonExtensionsKt.jsonObjectOf(fields);
                                // stats and cover are added only when present, so readers of the
                                // summary must treat both keys as optional.
                                Object stats = project.opt("stats");
                                if(stats != null) {
                                    summary.put("stats", stats);
                                }
                                File coverFile = new File(dir, "cover.jpg");
                                File cover = coverFile.exists() ? coverFile : null;
                                if(cover != null) {
                                    summary.put("cover", cover.getAbsolutePath());
                                }
                                // The sort key is the project's updated value as a double with 0.0
                                // as the fallback, paired with its summary so sorting needs no
                                // reparsing; only the summaries survive the sort.
                                Double updated = JsonExtensionsKt.getDoubleOr(project, "updated", 0.0);
                                entries.add(new kotlin.Pair(updated, summary));
                                continue;
                            }
                        }
                    }
                    Iterable sorted = kotlin.collections.CollectionsKt.sortedWith(entries, new FileSortComparator(4));
                    ArrayList books = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(sorted, 10));
                    for(Object item: sorted) {
                        books.add(((kotlin.Pair)item).getSecond());
                    }
                    return JsonExtensionsKt.jsonObjectOf(new kotlin.Pair("books", JsonExtensionsKt.toJsonArray(books)));
                case 2:
                    SharedFlags.shuttingDown = true;
                    VoiceEngine.STUDIO.shutdown();
                    VoiceEngine.FAST.shutdown();
                    HelperProcess.stop();
                    AudioExporter.clearCancel();
                    VideoExporter.cancelled = true;
                    // The listener is replaced before the emptiness check, so any change
                    // SelectionUpdate makes to the active set after this point reaches
                    // releaseWorkWhenIdle rather than the previous listener.
                    DownloadState.listener = Transforms.releaseWorkWhenIdle;
                    // With no active downloads the service is started with "work" at once; in
                    // every case WorkRunnable(2) is posted to the main thread 10 seconds later.
                    if(DownloadState.active.isEmpty()) {
                        DownloadService.Companion.start("work");
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(new WorkRunnable(2), 10000L);
                    return unit;
                // Reads the export cancel flag and changes no state.
                case 3:
                    return AudioExporter.cancelRequested;
                case 4:
                    AudioExporter.exporting = false;
                    AudioExporter.previewing = false;
                    // pendingTask and cancelAction are cleared before the pending task runs, so a
                    // task that schedules a new pending task is not wiped out by this cleanup.
                    kotlin.jvm.functions.Function0 pending = AudioExporter.pendingTask;
                    if(pending != null) {
                        AudioExporter.pendingTask = null;
                        AudioExporter.cancelAction = null;
                        pending.invoke();
                    }
                    return unit;
                // Picks a worker count between 2 and 6 from the maximum clock speed of each core,
                // read from sysfs.
                case 5:
                    int processors = Runtime.getRuntime().availableProcessors();
                    ArrayList frequencies = new ArrayList();
                    kotlin.ranges.IntRange cpus = RangesKt.until(0, processors);
                    Iterator iterator = cpus.iterator();
                    while(iterator.hasNext()) {
                        int cpu = ((kotlin.collections.IntIterator)iterator).nextInt();
                        Long maxFreq = null;
                        try {
                            // A core whose file is missing, unreadable or not a whole number is
                            // skipped, which leaves the list shorter than the core count.
                            File freqFile = new File("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_max_freq");
                            maxFreq = kotlin.text.StringsKt.toLongOrNull(kotlin.text.StringsKt.trim(kotlin.io.FilesKt.readText(freqFile, kotlin.text.Charsets.UTF_8)).toString());
                        }
                        catch(Exception unused_ex) {
                        }
                        if(maxFreq != null) {
                            frequencies.add(maxFreq);
                        }
                    }
                    int result;
                    // The clock-based count is used only when every core reported a speed and
                    // there are at least two cores; the list is then non-empty, so finding the
                    // maximum succeeds.
                    if(frequencies.size() == processors && processors >= 2) {
                        Iterator maxIterator = frequencies.iterator();
                        if(!maxIterator.hasNext()) {
                            throw new NoSuchElementException();
                        }
                        Comparable max = (Comparable)maxIterator.next();
                        while(maxIterator.hasNext()) {
                            Comparable candidate = (Comparable)maxIterator.next();
                            if(max.compareTo(candidate) < 0) {
                                max = candidate;
                            }
                        }
                        long maxValue = ((Number)max).longValue();
                        // count cores whose max clock is at least 70% of the fastest core
                        int fastCores = 0;
                        if(!frequencies.isEmpty()) {
                            for(Object frequency: frequencies) {
                                if(((Number)frequency).longValue() >= maxValue * 0.7 && ++fastCores < 0) {
                                    throw new ArithmeticException("Count overflow has happened.");
                                }
                            }
                        }
                        // Example: 8 cores, four at 2400000 and four at 1400000, give a threshold
                        // of 1680000, four cores pass, result 4; if all 8 passed, 8 would be
                        // capped to 6.
                        result = RangesKt.coerceIn(fastCores, 2, 6);
                    }
                    else {
                        // Fallback from the core count alone: 1 core gives 1, raised to 2; 4 cores
                        // give 3; 12 cores give 7, capped to 6.
                        result = RangesKt.coerceIn(processors / 2 + 1, 2, 6);
                    }
                    return result;
                // The stopping flag is set before destroy(); with no process running, only the
                // flag changes.
                case 6:
                    HelperProcess.stopping = true;
                    Process process = HelperProcess.process;
                    if(process != null) {
                        process.destroy();
                    }
                    return unit;
                // Returns a map keyed by a bold flag, with true giving the 700-weight font and
                // false the 500-weight font, both loaded from app assets on every call.
                case 7:
                    Boolean bold = Boolean.TRUE;
                    Typeface boldTypeface = Typeface.createFromAsset(BookStore.context().getAssets(), "web/fonts/montserrat-arabic-700.otf");
                    Boolean notBold = Boolean.FALSE;
                    Typeface mediumTypeface = Typeface.createFromAsset(BookStore.context().getAssets(), "web/fonts/montserrat-arabic-500.otf");
                    return kotlin.collections.MapsKt.mapOf(new kotlin.Pair(bold, boldTypeface), new kotlin.Pair(notBold, mediumTypeface));
                // Kind 8 and any unknown kind return the video cancel flag.
                default:
                    return VideoExporter.cancelled;
            }
        }
        catch(Throwable thrown) {
            // Failures inside a branch that are not caught there, including parse and I/O errors,
            // propagate to the caller unwrapped.
            throw AppTask.sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions (such as JSONException) unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
