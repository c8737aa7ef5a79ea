package com.elvarex.cloudstream3

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.PendingIntentCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.elvarex.cloudstream3.utils.AppContextUtils
import java.util.concurrent.TimeUnit

/**
 * Refreshes the remote config every 6 hours and posts a notification when the
 * config's `announcement.id` differs from the last one shown. The id is the
 * dedup key, and the worker is silent if it hasn't changed or if
 * `announcement.enabled` / `announcement.notify` is off.
 */
class WaveNotifyWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Always returns success, so WorkManager never retries a run; the next attempt comes with the
     * next period.
     */
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Force a config refresh before reading the announcement.
        RemoteConfig.refresh(ctx, true)
        val ann = RemoteConfig.current(ctx).announcement
        if (!ann.enabled || !ann.notify) return Result.success()
        // A blank id can't serve as the dedup key, so nothing is posted.
        if (ann.id.isBlank()) return Result.success()
        // Audience targeting.
        if (!ann.target.matches(ctx)) return Result.success()

        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getString(KEY_LAST_ID, null)
        if (last == ann.id) return Result.success() // already shown

        // POST_NOTIFICATIONS on Android 13+. Without it we silently skip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            // The id is not recorded on this path, so once permission is granted the same
            // announcement can still post.
            if (!granted) return Result.success()
        }

        // Separate channel so the user can mute "News" on its own.
        AppContextUtils.createNotificationChannel(
            ctx,
            CHANNEL_ID,
            "News",
            "Announcements from WaveStream"
        )

        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        // With no launch intent, the notification posts without a tap action.
        val pi = if (launch != null) {
            PendingIntentCompat.getActivity(ctx, 0, launch, 0, false)
        } else null

        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_wavestream_monochrome)
            .setContentTitle(ann.title.ifBlank { "WaveStream" })
            .setContentText(ann.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(ann.message))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // A failed notify is swallowed, yet the id is still recorded below, so that announcement
        // is not retried.
        runCatching { NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, notif) }
        prefs.edit().putString(KEY_LAST_ID, ann.id).apply()
        return Result.success()
    }

    companion object {
        private const val CHANNEL_ID = "wavestream.news"
        /**
         * A fixed id means a newer announcement replaces any earlier one still showing.
         */
        private const val NOTIFICATION_ID = 23166
        private const val PREFS = "wavestream_notify"
        private const val KEY_LAST_ID = "last_notified_id"
        private const val WORK_NAME = "wavestream_notify"

        fun schedule(context: Context) {
            // Because of KEEP below, changing the 6-hour interval here does not reach devices that
            // already have this work enqueued.
            val req = PeriodicWorkRequest.Builder(WaveNotifyWorker::class.java, 6L, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        // Any connected network, metered or not.
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                // KEEP: an already enqueued schedule is left as is.
                ExistingPeriodicWorkPolicy.KEEP,
                req
            )
        }
    }
}
