package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Builds the service's one notification on a channel: title, text, progress bar, tap action and
 * flags are set as fields, then build() makes the Notification. The field notification carries the
 * small icon and the flags set with addFlag.
 */
public final class NotificationBuilder {
    /** Longest title or text kept; longer ones are cut. */
    private static final int MAX_LENGTH = 5120;

    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public boolean silent;
    public PendingIntent contentIntent;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int progressMax;
    public int progress;
    public boolean progressIndeterminate;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitLength(CharSequence text) {
        if (text != null && text.length() > MAX_LENGTH) {
            return text.subSequence(0, MAX_LENGTH);
        }
        return text;
    }

    public void addFlag(int flag) {
        this.notification.flags |= flag;
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(this.context, this.channelId)
                .setSmallIcon(this.notification.icon)
                .setContentTitle(this.contentTitle)
                .setContentText(this.contentText)
                .setContentIntent(this.contentIntent)
                .setOngoing((this.notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((this.notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setProgress(this.progressMax, this.progress, this.progressIndeterminate);
        // Before API 31 the channel's low importance already keeps it quiet.
        if (this.silent && Build.VERSION.SDK_INT >= 31) {
            builder.setSilent(true);
        }
        Notification built = builder.build();
        built.flags |= this.notification.flags;
        return built;
    }
}
