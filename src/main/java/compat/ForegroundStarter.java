package compat;

import android.app.Notification;
import android.app.Service;

/** Puts a service in the foreground with its notification (id 7) and foreground service type. */
public final class ForegroundStarter {
    /** The id of the service's one notification. */
    public static final int NOTIFICATION_ID = 7;

    private ForegroundStarter() {
    }

    public static void start(Service service, Notification notification, int type) {
        service.startForeground(NOTIFICATION_ID, notification, type);
    }
}
