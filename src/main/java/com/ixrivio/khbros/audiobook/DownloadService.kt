package com.ixrivio.khbros.audiobook

import compat.ForegroundStarter

import app.audio.AppTask
import app.audio.BookStore
import app.audio.DownloadQueue
import app.audio.MainThread

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import java.util.LinkedHashSet

import notifications.NotificationBuilder

import org.json.JSONObject

/**
 * Foreground service that keeps downloads, audiobook work and listening
 * running while the app is in the background. It shares one notification
 * and one wake lock between all running jobs.
 */
class DownloadService : Service() {

    var wakeLock: PowerManager.WakeLock? = null

    companion object {
        /** The live instance; null while not running. */
        @JvmField @Volatile var instance: DownloadService? = null
        /** 0-100 progress of the current download job, shown in the notification. */
        @JvmField @Volatile var progress = 0
        /**
         * Job types currently running ("download", "work", "listen", "xi").
         * Insertion-ordered and free of duplicates.
         */
        @JvmField val pending = LinkedHashSet<String>()
        /** Adds and removes jobs in pending; its lock also guards reading pending. */
        @JvmField val jobs = DownloadQueue()
        /** Which download is running, so the notification can name it. */
        @Volatile var downloadGroup = "voice"

        /** Adds a job ("work", ...), starting the service when it is the first one. */
        fun start(key: String) {
            jobs.enqueue(BookStore.context(), key)
        }
    }

    /**
     * The one notification for the whole service, rebuilt from what's running
     * (downloading + its %, working on a book, or playing one).
     */
    fun buildNotification(): Notification {
        // The app's language from the saved settings; when none is set, the
        // system locale decides.
        val lang = try {
            JSONObject(
                getSharedPreferences("kbas", MODE_PRIVATE).getString("prefs", "{}") ?: "{}"
            ).optString("lang")
        } catch (_: Exception) { "" }
        // An empty language comes from missing prefs, unparsable JSON or no "lang" key, and then
        // the device locale decides.
        val ar = if (lang.isEmpty()) resources.configuration.locales[0].language == "ar"
            else lang == "ar"
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Recreate the channel when its name no longer matches the app language.
        val wantName = if (ar) "التنزيلات والعمل" else "Downloads and work"
        // Creating a channel with an existing id updates its name, so a language switch renames
        // the channel in place.
        if (nm.getNotificationChannel("downloads")?.name?.toString() != wantName) {
            nm.createNotificationChannel(
                NotificationChannel("downloads", wantName, NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        // SINGLE_TOP keeps an activity already on top from being stacked again.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationBuilder(this, "downloads")
        builder.addFlag(Notification.FLAG_ONGOING_EVENT)
        builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE)
        builder.silent = true
        builder.contentIntent = open
        // A running download takes precedence over every other job for what the notification
        // shows.
        if (DownloadQueue.active().contains("download")) {
            val what = when (downloadGroup) {
                "voice" -> if (ar) "محرك الأصوات" else "Voice engine"
                "tashkeel" -> if (ar) "التشكيل العربي" else "Arabic harakat"
                "translate" -> if (ar) "المترجم" else "Translator"
                "write" -> if (ar) "كاتب البودكاست" else "Podcast writer"
                "natural" -> if (ar) "الأصوات الطبيعية" else "Natural voices"
                "arvoices" -> if (ar) "أصوات عربية إضافية" else "More Arabic voices"
                "natvoices" -> if (ar) "الأصوات الطبيعية" else "Natural voices"
                "listen" -> if (ar) "المراجعة بالاستماع" else "Proof-listening"
                else -> if (ar) "إضافة" else "Add-on"
            }
            builder.notification.icon = android.R.drawable.stat_sys_download
            builder.contentTitle = NotificationBuilder.limitLength(
                (if (ar) "جارٍ التنزيل: " else "Downloading: ") + what)
            builder.contentText = NotificationBuilder.limitLength(
                if (ar) "$progress% · يستمر التنزيل حتى لو خرجت من التطبيق"
                else "$progress% · keeps going if you leave the app")
            builder.progressMax = 100
            builder.progress = progress
            // This gives a determinate 0 to 100 bar filled to the current progress.
            builder.progressIndeterminate = false
        } else if (DownloadQueue.active().let {
                // This is true when "work" or "xi" is active, or when "listen" is absent, so an
                // empty job set also shows the working text.
                it.contains("work") || !it.contains("listen") || it.contains("xi")
            }) {
            // A book is being built when "work" or "xi" is active, or when
            // listening isn't the only job.
            builder.notification.icon = android.R.drawable.ic_media_play
            builder.contentTitle = NotificationBuilder.limitLength(
                if (ar) "جارٍ العمل على كتابك الصوتي" else "Working on your audiobook")
            builder.contentText = NotificationBuilder.limitLength(
                if (ar) "تستمر القراءة والتصدير حتى لو خرجت من التطبيق"
                else "Narrating and exporting keep going if you leave the app")
            // A max of 0 with the indeterminate flag shows a moving bar without a percentage.
            builder.progressMax = 0
            builder.progress = 0
            builder.progressIndeterminate = true
        } else {
            // Listening alone.
            builder.notification.icon = android.R.drawable.ic_media_play
            builder.contentTitle = NotificationBuilder.limitLength(
                if (ar) "جارٍ تشغيل كتابك الصوتي" else "Playing your audiobook")
            builder.contentText = NotificationBuilder.limitLength(
                if (ar) "يستمر التشغيل حتى لو خرجت من التطبيق"
                else "Keeps playing if you leave the app")
        }
        return builder.build()
    }

    fun promoteToForeground() {
        val notification = buildNotification()
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val active = DownloadQueue.active()
                // The foreground service type follows the running jobs: work is
                // media processing on Android 15+, data sync before that.
                val type = (if (active.contains("download"))
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0) or
                    (if (active.contains("work")) {
                        if (Build.VERSION.SDK_INT >= 35)
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
                        else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    } else 0) or
                    (if (active.contains("listen"))
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0) or
                    (if (active.contains("xi"))
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
                ForegroundStarter.start(
                    this, notification,
                    if (type != 0) type else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                @Suppress("DEPRECATION")
                startForeground(ForegroundStarter.NOTIFICATION_ID, notification)
            }
        } catch (_: Exception) { /* promotion refused */ }
    }

    /** Refreshes the shown notification with the current state. */
    fun refreshNotification() {
        try {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .notify(ForegroundStarter.NOTIFICATION_ID, buildNotification())
        } catch (_: Exception) { /* best-effort */ }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cleared first so nothing reaches this instance while it is being destroyed.
        instance = null
        // The timed acquire may already have run out, so release only while it is still held.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        // Promote first; a start with no running job then stops right away.
        promoteToForeground()
        if (DownloadQueue.active().isEmpty()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Keep the CPU on so running jobs continue with the screen off, capped
        // at 6 hours.
        if (wakeLock == null) {
            // Not reference-counted, so one release frees it however many times it was acquired;
            // the null check keeps one lock per instance. The timeout is 6 × 60 × 60 × 1000 =
            // 21,600,000 ms.
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kbas:work")
                .apply { setReferenceCounted(false); acquire(6 * 60 * 60 * 1000L) }
        }
        // After the system kills the service it is not recreated and must be started again.
        return START_NOT_STICKY
    }

    // Swiping the app from recents: post the stop of the background work and
    // drop the listening jobs; the service itself stays.
    override fun onTaskRemoved(rootIntent: Intent?) {
        MainThread.runOnMain(AppTask.STOP_BACKGROUND_WORK)
        jobs.dequeue("listen")
        jobs.dequeue("xi")
        super.onTaskRemoved(rootIntent)
    }

    // The foreground service ran out of its allowed time: leave the foreground
    // and stop.
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
