/*
 * Returns one activity-bound resource from a(), chosen by kind. Kind 0 asks for the notification
 * permission, 1 returns an "inbox" folder under files, 2 returns a "share" folder under cache, and
 * any other kind returns the "kbas" shared preferences.
 */
package app.audio;

import com.ixrivio.khbros.audiobook.MainActivity;

import java.io.File;

public final class AppResourceProvider extends j1.g_2 implements i1.a_2 {
    public final int kind;
    public final MainActivity activity;

    public AppResourceProvider(final MainActivity activity, final int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                this.activity.permissionLauncher.n("android.permission.POST_NOTIFICATIONS");
                return Z0.e.c;
            case 1: {
                final File file = new File(this.activity.getFilesDir(), "inbox");
                // mkdirs runs on every call, and an existing folder is returned as it is.
                file.mkdirs();
                return file;
            }
            case 2: {
                final File file = new File(this.activity.getCacheDir(), "share");
                file.mkdirs();
                return file;
            }
            default:
                return this.activity.getSharedPreferences("kbas", 0);
        }
    }
}
