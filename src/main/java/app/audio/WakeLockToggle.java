/*
 * Acts on one value passed to b, chosen by kind. Kind 0 takes a busy flag, and on true sets a
 * window flag, cancels the pending idle task and starts the download service with "work". On false
 * it clears that flag and schedules the idle task 20 seconds later. Any other kind posts the given
 * JSON object to the main thread for sending as an event.
 */
package app.audio;

import android.content.Context;

import com.ixrivio.khbros.audiobook.DownloadService;
import com.ixrivio.khbros.audiobook.MainActivity;

import org.json.JSONObject;

public final class WakeLockToggle extends j1.g_2 implements i1.l_2 {
    public final int kind;
    public final MainActivity activity;

    public WakeLockToggle(final MainActivity activity, final int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object b(final Object o) {
        final MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // Keeps the screen on while busy; otherwise schedules the idle task.
                if ((Boolean) o) {
                    activity.getWindow().addFlags(128);
                    // Removing the idle task means a delay started while idle cannot fire during
                    // new work.
                    activity.handler.removeCallbacks(activity.idleTask);
                    final ServiceLauncher launcher = DownloadService.launcher;
                    final Context applicationContext = activity.getApplicationContext();
                    launcher.start(applicationContext, "work");
                } else {
                    activity.getWindow().clearFlags(128);
                    // Each idle switch posts the task again, and the next busy switch removes it.
                    activity.handler.postDelayed(activity.idleTask, 20000L);
                }
                return Z0.e.c;
            default: {
                final JSONObject object = (JSONObject) o;
                MainThread.post(new EventDispatcher(0, activity, object));
                return Z0.e.c;
            }
        }
    }
}
