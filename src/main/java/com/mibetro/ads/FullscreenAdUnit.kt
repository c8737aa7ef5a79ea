package com.mibetro.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.lang.ref.WeakReference

/**
 * Drives one rewarded-video or interstitial load / show / close cycle — the two fullscreen units
 * behave identically apart from their format, so one implementation covers both.
 *
 * It owns the "is there an ad ready" state and decides when [PartnerCallbacks] become
 * [AdUnitEvents] calls.
 *
 * @param binder creates the partner handler. It is re-created when the activity changes.
 */
class FullscreenAdUnit(
    private val format: MibeTroAdFormat,
    private val events: AdUnitEvents,
    private val binder: (Activity, MibeTroConfig.Placement, PartnerCallbacks) -> PartnerAd,
) : PartnerCallbacks {

    /** The ad we currently hold, and whether it can be shown. */
    private var ad: PartnerAd? = null
    /**
     * Held weakly so this unit does not keep a finished activity alive. [bind] compares it by
     * identity to decide whether to build a new handler.
     */
    private var boundActivity: WeakReference<Activity>? = null
    /**
     * Our own view of readiness. [show] also checks the handler's isReady, and both must be true.
     */
    @Volatile private var adReady = false

    /** A load is in flight, so [preload] must not start a second one. */
    @Volatile private var loadInFlight = false

    /** Show the ad as soon as the load that is in flight succeeds. */
    @Volatile private var showWhenReady = false

    /** Earliest time a background preload may start, set when a load or the partner fails. */
    @Volatile private var preloadBlockedUntil = 0L

    /** Set once the user has watched a video to completion, before the close fires. */
    @Volatile private var videoCompleted = false

    /**
     * Set once we have reported the close. A partner can report it more than once, but the app
     * must count an ad watched only once.
     */
    @Volatile private var closeReported = false

    /**
     * The deferred show in [onLoadSucceeded] is posted here, so it runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    val isReady: Boolean get() = adReady

    /**
     * Load the ad in the background, so a later [show] is instant. No-op while an ad is already
     * loaded or loading.
     */
    fun preload(activity: Activity, placement: MibeTroConfig.Placement) {
        // Checked before [bind], so during the backoff no handler is created, even for a new
        // activity.
        if (SystemClock.elapsedRealtime() < preloadBlockedUntil) {
            Log.d(TAG, "${format.label}: preload skipped, backing off after a failed load")
            return
        }
        // Binding first means a new activity replaces the handler and resets adReady and
        // loadInFlight before the guard below reads them.
        val ad = bind(activity, placement) ?: return
        if (adReady || loadInFlight) return
        loadInFlight = true
        Log.d(TAG, "${format.label}: preloading")
        safely(
            action = "load",
            // A preload nobody asked for has no-one to report a failure to.
            reportToApp = false,
        ) {
            ad.load()
        }
    }

    /**
     * Show the ad. If none is ready it is loaded first and shown as soon as it arrives.
     */
    fun show(activity: Activity, placement: MibeTroConfig.Placement) {
        val ad = bind(activity, placement) ?: return
        if (adReady && ad.isReady) {
            Log.d(TAG, "${format.label}: showing cached ad")
            safely(action = "show", reportToApp = true) {
                ad.show() // adReady goes false when onShown lands
            }
            return
        }
        // A load already in flight, such as a preload, is not restarted. This flag makes its
        // success show the ad and its failure reach the app.
        showWhenReady = true
        if (!loadInFlight) {
            loadInFlight = true
            Log.d(TAG, "${format.label}: loading for immediate show")
            safely(action = "load", reportToApp = true) {
                ad.load()
            }
        }
    }

    /**
     * Run [block] against the partner SDK, routing anything it throws into the failure path
     * instead of crashing the app.
     */
    private inline fun safely(action: String, reportToApp: Boolean, block: () -> Unit) {
        try {
            block()
        } catch (throwable: Throwable) {
            Log.e(TAG, "${format.label}: partner threw during $action", throwable)
            // Any throw clears all load state and starts the backoff. A throw at 100000 ms blocks
            // preloads until 130000 ms.
            adReady = false
            loadInFlight = false
            showWhenReady = false
            preloadBlockedUntil = SystemClock.elapsedRealtime() + PRELOAD_BACKOFF_MS
            events.onUnitFailed(format, throwable.message ?: throwable.javaClass.simpleName, reportToApp)
        }
    }

    private fun bind(
        activity: Activity,
        placement: MibeTroConfig.Placement,
    ): PartnerAd? {
        val existing = ad
        // A collected activity reads as null, so it never matches and a fresh handler is built.
        if (existing != null && boundActivity?.get() === activity) return existing
        // Activity changed (or first use): start fresh against the new activity.
        return try {
            // The old handler still has this unit as its callbacks, so its late events still
            // change this state.
            val created = binder(activity, placement, this)
            ad = created
            boundActivity = WeakReference(activity)
            adReady = created.isReady
            loadInFlight = false
            created
        } catch (throwable: Throwable) {
            // Anything that stops the handler being created is a failed ad, not a crashed app.
            Log.e(TAG, "${format.label}: could not create handler", throwable)
            events.onUnitFailed(format, throwable.message ?: throwable.javaClass.simpleName, true)
            null
        }
    }

    // ---- PartnerCallbacks -------------------------------------------------------------------

    override fun onLoadSucceeded() {
        adReady = true
        loadInFlight = false
        // A success ends any backoff, so the next preload may start at once.
        preloadBlockedUntil = 0L
        Log.d(TAG, "${format.label}: ready")
        events.onUnitLoaded(format)
        if (showWhenReady) {
            showWhenReady = false
            // Deferred so it is not called inside the partner SDK's own callback stack.
            mainHandler.post {
                safely(action = "show", reportToApp = true) {
                    // Re-checked because the ad may have been shown or replaced between posting
                    // and running.
                    val current = ad
                    if (current != null && current.isReady) current.show()
                }
            }
        }
    }

    override fun onLoadFailed(message: String) {
        adReady = false
        loadInFlight = false
        // Captured before clearing, since it decides whether the failure is reported.
        val wasExplicit = showWhenReady
        showWhenReady = false
        // Back off before any background retry.
        preloadBlockedUntil = SystemClock.elapsedRealtime() + PRELOAD_BACKOFF_MS
        Log.w(TAG, "${format.label}: load failed: $message (reported=$wasExplicit)")
        // Report to the app only if it asked for a show.
        events.onUnitFailed(format, message, wasExplicit)
    }

    override fun onShown() {
        adReady = false // a handler ad cannot be shown twice
        // Reset on every show so the previous ad's flags do not carry over. A close that arrives
        // before any onShown is still reported once.
        videoCompleted = false
        closeReported = false
        Log.d(TAG, "${format.label}: shown")
        events.onUnitShown(format)
    }

    override fun onShowFailed(message: String) {
        adReady = false
        Log.w(TAG, "${format.label}: show failed: $message")
        events.onUnitFailed(format, message, true)
    }

    override fun onClicked() {
        Log.d(TAG, "${format.label}: clicked")
        events.onUnitClicked(format)
    }

    override fun onVideoCompleted() {
        videoCompleted = true
        Log.d(TAG, "${format.label}: video completed")
        events.onUnitCompleted(format)
    }

    override fun onClosed(completeView: Boolean?, source: String) {
        if (closeReported) return // see closeReported
        closeReported = true
        // A rewarded ad may report completeView directly; without it we fall back on the
        // watched-to-the-end callback. An interstitial uses only that callback.
        val completed = when (format) {
            // An explicit completeView wins, even false over a true videoCompleted.
            MibeTroAdFormat.REWARDED -> completeView ?: videoCompleted
            MibeTroAdFormat.INTERSTITIAL -> videoCompleted
        }
        Log.d(
            TAG,
            "${format.label}: closed via $source (completeView=$completeView, videoCompleted=$videoCompleted) -> completed=$completed",
        )
        events.onUnitClosed(format, completed)
    }

    private companion object {
        const val TAG = "MibeTroAds"

        /** Quiet period after a failure before a background preload may start again. */
        const val PRELOAD_BACKOFF_MS = 30_000L
    }
}
