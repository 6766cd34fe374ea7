/*
 * Supplies one of four values for MainActivity on demand, chosen by variant: it requests the
 * notification permission, returns the inbox folder under internal files, returns the share folder
 * under the cache, or returns the app's private preferences.
 */
package app.audio;

import android.content.Context;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class PathProvider extends Lambda implements Function0 {
    public final int variant;
    public final MainActivity activity;

    public PathProvider(MainActivity activity, int variant) {
        super(0);
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                activity.notificationPermission.request("android.permission.POST_NOTIFICATIONS");
                return Unit.INSTANCE;
            case 1: {
                File file = new File(activity.getFilesDir(), "inbox");
                // The mkdirs result is ignored; the folder is returned whether it already existed,
                // was created, or could not be created.
                file.mkdirs();
                return file;
            }
            case 2: {
                File file = new File(activity.getCacheDir(), "share");
                file.mkdirs();
                return file;
            }
            default:
                return activity.getSharedPreferences("kbas", Context.MODE_PRIVATE);
        }
    }
}
