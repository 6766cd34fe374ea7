/*
 * Runs one of two background jobs, chosen by which constructor built the task. The (activity, key)
 * form drops the key's keep-awake entry and dequeues its download job. The (url, activity) form
 * fetches a document from the URL and reports it to the activity as an "imported" event. Failures
 * outside the fetch leave run() unwrapped through rethrow.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.DownloadService;
import com.ixrivio.khbros.audiobook.MainActivity;

import org.json.JSONObject;

import app.audio2.HtmlExtractor;
import app.audio2.JsonExtensionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

public final class BackgroundTask3 implements Runnable {
    /**
     * 0 selects the key cleanup branch and 1 the URL import; the constructor's argument order is
     * what sets it.
     */
    public final int kind;
    public final String input;
    public final MainActivity activity;

    public BackgroundTask3(MainActivity activity, String key) {
        this.kind = 0;

        this.activity = activity;
        this.input = key;
    }

    public BackgroundTask3(String url, MainActivity activity) {
        this.kind = 1;

        this.input = url;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            String input = this.input;
            MainActivity mainActivity = this.activity;
            switch (this.kind) {
                case 0:
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    Intrinsics.checkNotNullParameter(input, "$k");
                    mainActivity.keepAwakeTasks.remove(input);
                    DownloadService.jobs.dequeue(input);
                    break;
                default:
                    Intrinsics.checkNotNullParameter(input, "$url");
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    JSONObject document;
                    try {
                        // On success the fetched JSON gets ok=true and the source link. Any
                        // Exception instead yields a bare {ok:false} that carries no link.
                        document = HtmlExtractor.fetchDocument(input).put("ok", true).put("link", input);
                    } catch (Exception e) {
                        document = JsonExtensionsKt.jsonObjectOf(new Pair("ok", false));
                    }

                    // Both outcomes are tagged "imported", so listeners tell them apart by the ok
                    // flag alone.
                    JSONObject event = document.put("event", "imported");
                    Intrinsics.checkNotNullExpressionValue(event, "put(...)");
                    mainActivity.sendEvent(event);

                    break;
            }
        } catch (Throwable thrown) {
            // Exceptions from fetchDocument are caught above, so this passes on failures from
            // remove, dequeue, sendEvent or the null checks.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
