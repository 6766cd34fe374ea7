/*
 * Releases one use of a project file and records it. Under the lock on MainActivity.pathUseCounts
 * it decrements the file's count and removes the entry once the count reaches zero. When asked to
 * persist, it saves the path to preferences, either as the single last project or at the front of
 * a list of at most five paths. Finally it starts a BackgroundWorker thread over the share
 * directory with the activity's keep-out paths.
 */
package app.audio;

import kotlin.collections.CollectionsKt;
import android.content.SharedPreferences;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;
import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ProjectReleaseTask extends Lambda implements Function0 {
    public final MainActivity activity;
    /**
     * Chooses between the lastProject string and the keepOut list; it is read only when persist is
     * true.
     */
    public final boolean lastOnly;
    public final boolean persist;
    public final File projectFile;

    public ProjectReleaseTask(boolean persist, MainActivity activity, File projectFile, boolean lastOnly) {
        super(0);
        this.persist = persist;
        this.activity = activity;
        this.projectFile = projectFile;
        this.lastOnly = lastOnly;
    }

    @Override
    public final Object invoke() {
        synchronized (MainActivity.pathUseCounts) {
            HashMap<String, Integer> hashMap = MainActivity.pathUseCounts;
            File file = this.projectFile;
            Integer num = hashMap.get(file.getPath());
            // A path with no recorded count is treated as 1, so releasing it leaves it absent. A
            // count of 3 becomes 2, and a count of 1 is removed.
            if (num == null) {
                num = 1;
            }
            int intValue = num.intValue() - 1;
            if (intValue <= 0) {
                hashMap.remove(file.getPath());
            } else {
                String path = file.getPath();
                Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
                hashMap.put(path, Integer.valueOf(intValue));
            }
        }
        if (this.persist) {
            if (this.lastOnly) {
                this.activity.prefs().edit().putString("lastProject", this.projectFile.getPath()).apply();
            } else {
                // A LinkedHashSet keeps insertion order and drops duplicates, so the new path goes
                // first and its older copy is not added again. New C with stored [A, C, B] gives
                // [C, A, B].
                AbstractCollection<String> paths = new LinkedHashSet<>();
                paths.add(this.projectFile.getPath());
                try {
                    String stored = this.activity.prefs().getString("keepOut", "[]");
                    JSONArray array = new JSONArray(stored != null ? stored : "[]");
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        String item = array.optString(i);
                        // Empty entries are skipped rather than stored.
                        if (item.length() > 0) {
                            paths.add(item);
                        }
                    }
                } catch (Exception ignored) {
                    // an unreadable stored list is replaced by the new one
                }
                SharedPreferences.Editor editor = this.activity.prefs().edit();
                // take keeps the first five in order, so the oldest stored entries fall off the
                // end.
                List list = CollectionsKt.take(paths, 5);
                editor.putString("keepOut", new JSONArray(list).toString()).apply();
            }
        }
        // apply() updates the in-memory preferences immediately, so anything read from prefs after
        // this point on this thread already sees the new values.
        HashSet<String> hashSet = this.activity.keepOutPaths();
        MainActivity mainActivity = this.activity;
        // The worker receives the value of shareDirProvider, the keep-out set and mode 2, and runs
        // off the calling thread.
        new Thread(new BackgroundWorker((File) mainActivity.shareDirProvider.getValue(), hashSet, mainActivity, 2)).start();
        return Unit.INSTANCE;
    }
}
