/*
 * Handles three kinds of service notifications for MainActivity, chosen by variant. Variant 0
 * toggles keep-screen-on and queues download work while busy, variant 1 moves a JSON event onto
 * the main thread through EventDispatchTask, and any other variant updates a voice's bake retry
 * marker before forwarding the event to the page.
 */
package app.audio;

import android.content.Context;
import android.view.WindowManager;

import com.ixrivio.khbros.audiobook.DownloadService;
import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;

import org.json.JSONObject;

import app.audio2.JsonExtensionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ResultKt;
import kotlin.Unit;

public final class ServiceEventHandler extends Lambda implements Function1 {
    public final int variant;
    public final MainActivity activity;

    public ServiceEventHandler(MainActivity activity, int variant) {
        super(1);
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.variant) {
            case 0:
                if (((Boolean) value).booleanValue()) {
                    // Removing the pending clearKeepAwake stops an
                    // earlier delayed clear from undoing it.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    activity.mainHandler.removeCallbacks(activity.clearKeepAwake);
                    Context applicationContext = activity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    DownloadService.jobs.enqueue(applicationContext, "work");
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // When work stops the flag is cleared at once and clearKeepAwake is also
                    // scheduled 20 seconds later; a true value within that window cancels it.
                    activity.mainHandler.postDelayed(activity.clearKeepAwake, 20000L);
                }
                return Unit.INSTANCE;
            case 1: {
                JSONObject message = (JSONObject) value;
                Intrinsics.checkNotNullParameter(message, "o");
                MainThread.runOnMain(new EventDispatchTask(0, activity, message));
                return Unit.INSTANCE;
            }
            default: {
                JSONObject event = (JSONObject) value;
                Intrinsics.checkNotNullParameter(event, "it");
                activity.getClass();
                String id = JsonExtensionsKt.getStringOrEmpty(event, "id");
                // Only voice events whose id starts with bake-u: touch the marker; since such ids
                // also start with bake-, substring(5) turns bake-u:abc into u:abc for
                // resolveVoiceDir.
                if (JsonExtensionsKt.getStringOrEmpty(event, "event").equals("voice") && kotlin.text.StringsKt.startsWith(id, "bake-u:", false)) {
                    File voiceDir = BookStore.resolveVoiceDir(kotlin.text.StringsKt.startsWith(id, "bake-", false) ? id.substring(5) : id);
                    if (voiceDir != null) {
                        File triesFile = new File(voiceDir, ".bake-tries");
                        // A finished bake removes the .bake-tries marker.
                        if (JsonExtensionsKt.getStringOrEmpty(event, "state").equals("done")) {
                            triesFile.delete();
                        } else if (JsonExtensionsKt.getStringOrEmpty(event, "state").equals("error") && !event.optBoolean("stopped") && voiceDir.isDirectory()) {
                            File embedding = new File(voiceDir, "speaker_emb.npy");
                            if (!embedding.exists()) {
                                try {
                                    kotlin.io.FilesKt.writeText(triesFile, "2", kotlin.text.Charsets.UTF_8);
                                } catch (Throwable th) {
                                    ResultKt.createFailure(th);
                                }
                            }
                        }
                    }
                }
                // Every event is forwarded, whether or not it matched the bake checks.
                activity.sendEvent(event);
                return Unit.INSTANCE;
            }
        }
    }
}
