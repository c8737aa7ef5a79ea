package com.mibetro.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * The app-facing ad facade. Reads the app id the manifest declares, fetches and parses the ad
 * config off the main thread, and drives one interstitial [FullscreenAdUnit] on the `default`
 * placement, reporting to the [MibeTroAdListener].
 */
object MibeTroAds {
    private const val TAG = "MibeTroAds"

    /** Where the per-app config documents are served: `<CONFIG_BASE_URL>/<appId>.json`. */
    private const val CONFIG_BASE_URL = "https://config.mibetro.example/v1/apps"

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var listener: MibeTroAdListener? = null
    private var interstitial: FullscreenAdUnit? = null
    private var placement: MibeTroConfig.Placement? = null
    private var fetching = false
    /** What to run once the config has arrived; the last request wins. */
    private var pending: ((FullscreenAdUnit, MibeTroConfig.Placement) -> Unit)? = null
    private var closer: TvAdCloser? = null

    fun setListener(listener: MibeTroAdListener?) {
        this.listener = listener
    }

    fun preloadInterstitial(activity: Activity) = withUnit(activity) { unit, p -> unit.preload(activity, p) }

    fun isInterstitialReady(): Boolean = interstitial?.isReady == true

    fun showInterstitial(activity: Activity) = withUnit(activity) { unit, p -> unit.show(activity, p) }

    private fun withUnit(activity: Activity, action: (FullscreenAdUnit, MibeTroConfig.Placement) -> Unit) {
        registerCloser(activity.application)
        val unit = interstitial
        val p = placement
        if (unit != null && p != null) return action(unit, p)
        pending = action
        if (fetching) return
        val appId = MibeTroManifest.readMibeTroAppId(activity)
        if (appId == null) {
            Log.w(TAG, "no ${MibeTroManifest.APP_ID_KEY} in the manifest")
            pending = null
            return
        }
        fetching = true
        Thread {
            val result = runCatching { MibeTroConfigParser.parse(MibeTroConfigFetcher.fetch(CONFIG_BASE_URL, appId)) }
            main.post {
                fetching = false
                val action = pending
                pending = null
                result.onSuccess { cfg ->
                    val def = cfg.defaultPlacement() ?: return@onSuccess
                    val created = FullscreenAdUnit(MibeTroAdFormat.INTERSTITIAL, events, InterstitialPartner::bind)
                    interstitial = created
                    placement = def
                    action?.invoke(created, def)
                }.onFailure { Log.w(TAG, "ad config unavailable: ${it.message}") }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Closes the partner's ad on a TV after [TvAdCloser.TV_CLOSE_AFTER_MS]; the forced close ends it like a close. */
    private fun registerCloser(app: Application) {
        if (closer != null) return
        val tvCloser = TvAdCloser(
            TvAdCloser.TV_CLOSE_AFTER_MS,
            { TvAdCloser.isPartnerAdActivity(it) },
            { DeviceSupport.isTv(it) },
        ) { interstitial?.onClosed(null, "TvAdCloser") }
        closer = tvCloser
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = tvCloser.onActivityResumed(activity)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private val events = object : AdUnitEvents {
        override fun onUnitLoaded(format: MibeTroAdFormat) { listener?.onAdLoaded(format) }
        override fun onUnitFailed(format: MibeTroAdFormat, message: String, reportToApp: Boolean) {
            if (reportToApp) listener?.onAdFailed(format, message)
        }
        override fun onUnitShown(format: MibeTroAdFormat) { listener?.onAdShown(format) }
        override fun onUnitClosed(format: MibeTroAdFormat, completed: Boolean) { listener?.onAdClosed(format, completed) }
        override fun onUnitCompleted(format: MibeTroAdFormat) { listener?.onAdCompleted(format) }
        override fun onUnitClicked(format: MibeTroAdFormat) { listener?.onAdClicked(format) }
    }
}
