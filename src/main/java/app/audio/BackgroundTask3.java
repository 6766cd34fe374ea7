package app.audio;

import com.ixrivio.khbros.audiobook.DownloadService;
import com.ixrivio.khbros.audiobook.MainActivity;

import org.json.JSONObject;

import app.audio2.HtmlExtractor;
import app.audio2.JsonExtensionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

/**
 * The constructor's argument order picks the job. (activity, key) makes kind 0, which drops a key
 * from both trackers. (url, activity) makes kind 1, which imports a web page.
 */
public final class BackgroundTask3 implements Runnable {
    public final int kind;
    public final String input;
    public final MainActivity activity;

    public BackgroundTask3(MainActivity mainActivity, String str) {
        this.kind = 0;

        this.activity = mainActivity;
        this.input = str;
    }

    public BackgroundTask3(String str, MainActivity mainActivity) {
        this.kind = 1;

        this.input = str;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            int i = this.kind;
            String str = this.input;
            MainActivity mainActivity = this.activity;
            switch (i) {
                case 0:
                    String str2 = MainActivity.appVersion;
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    Intrinsics.checkNotNullParameter(str, "$k");
                    mainActivity.keepAwakeTasks.remove(str);
                    DownloadService.jobs.dequeue(str);
                    break;
                default:
                    String str3 = MainActivity.appVersion;
                    Intrinsics.checkNotNullParameter(str, "$url");
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    JSONObject put;
                    try {
                        // On success the fetched document gets "ok":true and the source "link".
                        put = HtmlExtractor.fetchDocument(str).put("ok", true).put("link", str);
                    } catch (Exception e) {
                        // Any fetch failure gives just {"ok":false}, with no link. It is still
                        // sent as an "imported" event.
                        put = JsonExtensionsKt.jsonObjectOf(new Pair("ok", false));
                    }

                    JSONObject event = put.put("event", "imported");
                    Intrinsics.checkNotNullExpressionValue(event, "put(...)");
                    mainActivity.sendEvent(event);

                    break;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
