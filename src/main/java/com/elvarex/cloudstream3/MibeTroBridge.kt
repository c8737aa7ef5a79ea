package com.elvarex.cloudstream3

import android.app.Activity
import android.content.Context
import android.util.Log
import com.mibetro.ads.MibeTroAdFormat
import com.mibetro.ads.MibeTroAdListener
import com.mibetro.ads.MibeTroAds
import com.elvarex.cloudstream3.AdLockActivity.Companion.isTvDevice

/**
 * Wires the Ad-Maven SDK interstitial into our own call sites and reports its
 * callbacks to [WaveStats] for the break that showed it.
 */
object MibeTroBridge {

    private const val TAG = "MibeTroBridge"
    /** Callbacks arriving later than this after the show are not attributed to its break. */
    private const val BREAK_WINDOW_MS = 600_000L

    /**
     * Only this flag is volatile. The break fields are plain vars written in show and read in the
     * SDK callbacks.
     */
    @Volatile private var started = false

    /** Break the in-flight Ad-Maven format belongs to (correlates show→click→close). */
    private var breakId: String = ""
    private var placement: String = ""
    private var breakAt: Long = 0L
    /** Captured here so the SDK callback can record without a Context param. */
    private var appCtx: Context? = null

    /** Does nothing once started. */
    fun warmUp(activity: Activity, cfg: RemoteConfig.Ads) {
        // This is a no-op once started or when not wanted. started is set only after the preload
        // succeeds, so a start that throws is retried on the next call.
        if (started || !wanted(activity, cfg)) return
        try {
            appCtx = activity.applicationContext
            MibeTroAds.setListener(listener)
            // Warm the WebView + fetch the ad tags now, not on the slot.
            MibeTroAds.preloadInterstitial(activity)
            started = true
        } catch (t: Throwable) {
            Log.w(TAG, "Ad-Maven start failed", t)
        }
    }

    /**
     * The SDK is never initialized if both slots are disabled or set to "js", if the daily cap is
     * 0, or on TV when the ads are phone-only.
     */
    private fun wanted(activity: Activity, cfg: RemoteConfig.Ads): Boolean =
        cfg.enabled && cfg.mibetroEnabled && cfg.mibetroMaxPerDay > 0 &&
                !(cfg.phoneOnly && activity.isTvDevice()) &&
                // Only worth initializing the SDK if some slot is enabled and
                // not set to "js".
                (cfg.beforePlay.let { it.enabled && it.network != "js" } ||
                        cfg.playerExit.let { it.enabled && it.network != "js" })

    /**
     * Show one interstitial. Returns false when it cannot cover the slot (caller
     * should fall through to the web JS). Shows only if the SDK reports it ready.
     */
    fun show(activity: Activity, cfg: RemoteConfig.Ads, id: String, place: String): Boolean = try {
        // Lazily starts the SDK, so show works without an earlier warmUp.
        warmUp(activity, cfg)
        if (!started) {
            false
        } else if (!MibeTroAds.isInterstitialReady()) {
            // Not cached yet — kick a load so the NEXT slot has one, and let this
            // slot fall back to the JS pool.
            MibeTroAds.preloadInterstitial(activity)
            false
        } else {
            // The break fields are set before showInterstitial so callbacks fired during the show
            // are attributed to this break.
            breakId = id
            placement = place
            breakAt = System.currentTimeMillis()
            MibeTroAds.showInterstitial(activity)
            true
        }
    } catch (t: Throwable) {
        Log.w(TAG, "Ad-Maven interstitial failed", t)
        false
    }

    private fun stat(step: String) {
        val ctx = appCtx ?: return
        // Drops callbacks when no break is active, or when more than 600_000 ms (10 min) have
        // passed since the show.
        if (breakId.isEmpty() || System.currentTimeMillis() - breakAt > BREAK_WINDOW_MS) return
        WaveStats.ad(ctx, breakId, placement, step)
    }

    private val listener = object : MibeTroAdListener {
        override fun onAdShown(format: MibeTroAdFormat) { stat("sdk_shown") }
        override fun onAdClicked(format: MibeTroAdFormat) { stat("sdk_click") }
        override fun onAdCompleted(format: MibeTroAdFormat) { super.onAdCompleted(format) }
        override fun onAdLoaded(format: MibeTroAdFormat) { super.onAdLoaded(format) }
        override fun onAdFailed(format: MibeTroAdFormat, message: String) { Log.w(TAG, "Ad-Maven: $message"); stat("sdk_fail") }
        override fun onUserRewarded() { super.onUserRewarded() }
        // The close is recorded before breakId is cleared, so callbacks arriving after close are
        // not counted against this break.
        override fun onAdClosed(format: MibeTroAdFormat, completed: Boolean) { stat("sdk_close"); breakId = ""; WaveAds.onAdClosed() }
    }
}
