package com.mibetro.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Closes an ad that has been opened on a TV.
 *
 * When an ad activity resumes while the device is a TV, the ad is finished [closeAfterMs]
 * later, whatever button was on screen.
 *
 * ## No-op elsewhere
 *
 * Activities that are not ads, or not on a TV, are ignored entirely.
 */
class TvAdCloser(
    private val closeAfterMs: Long,
    /** Is this one of the ad SDK's own activities? */
    private val isAdActivity: (Activity) -> Boolean,
    /** Is the device currently a television? */
    private val isTv: (Activity) -> Boolean,
    /** Called after an ad was force-closed. */
    private val onForceClosed: () -> Unit,
) {

    /**
     * Main looper, so finish() and onForceClosed run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Ads we have already scheduled a close for. An activity resumes and pauses constantly, but a
     * close must be scheduled exactly once per ad.
     */
    private val scheduled: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())

    /** Call whenever an activity resumes. */
    fun onActivityResumed(activity: Activity) {
        // Cheap checks come first, so the set only holds ads on a TV. add returns false for an
        // activity already present, so each ad instance is scheduled once. Entries drop out when
        // the activity is collected.
        if (!isAdActivity(activity) || !isTv(activity) || !scheduled.add(activity)) return

        // Integer division, so 1500 ms logs as 1s.
        val seconds = closeAfterMs / 1000L
        Log.i(TAG, "ad opened on a TV, closing it in ${seconds}s")

        // Weak, so a close that fires after the user has backed out cannot touch a dead activity.
        val weak = WeakReference(activity)
        // Never cancelled. The checks inside make a late run do nothing once the ad has gone.
        handler.postDelayed({
            val open = weak.get() ?: return@postDelayed
            if (open.isFinishing || open.isDestroyed) return@postDelayed
            Log.i(TAG, "closing ad on TV")
            open.finish()
            // After the close signal has had time to be sent.
            handler.postDelayed(onForceClosed, CLOSE_SIGNAL_GRACE_MS)
        }, closeAfterMs)
    }

    companion object {
        private const val TAG = "MibeTroAds"

        /** 10 seconds. */
        const val TV_CLOSE_AFTER_MS = 10_000L

        /**
         * Delay between finishing the ad and calling onForceClosed, so the partner's own close
         * signal can land first.
         */
        const val CLOSE_SIGNAL_GRACE_MS = 1_500L

        /** The activities the partner SDK opens for an ad, matched by class name. */
        private val PARTNER_AD_ACTIVITIES = setOf(
            "com.mbridge.msdk.activity.MBCommonActivity",
            "com.mbridge.msdk.reward.player.MBRewardVideoActivity",
            "com.mbridge.msdk.config.activity.MBRewardVideoActivity",
        )

        /**
         * Exact class-name match; a subclass or any other class name is not recognised.
         */
        fun isPartnerAdActivity(activity: Activity): Boolean =
            activity::class.java.name in PARTNER_AD_ACTIVITIES
    }
}
