package com.elvarex.cloudstream3

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * WaveStream ad gate. Decides whether an interstitial is shown on player start
 * or player exit, always gated by the remote kill switch + rollout percentage.
 *
 * Triggers:
 *  - BEFORE_PLAY  : on player open, every Nth playback
 *  - PLAYER_EXIT  : on back-out, only if watched >= exitMinWatchMs & every Nth exit
 */
object WaveAds {
    const val BEFORE_PLAY = "before_play"
    const val PLAYER_EXIT = "player_exit"

    private const val PREFS = "wavestream_ads"
    private const val TAG = "WaveAds"
    /**
     * If onAdClosed never arrives, the one-ad gate frees itself after this window (300,000 ms = 5
     * minutes).
     */
    private const val AD_OPEN_MAX_MS = 300_000L // 5-minute window for an open ad

    @Volatile private var adOpenAt = 0L
    @Volatile private var playerOpenedAt = 0L

    /** Player overlay opened: count a playback + maybe show an interstitial. */
    fun onPlayerStart(activity: Activity?): Boolean {
        // Stamped before any gate runs, so the exit watch timer starts even when no ad is shown
        // here.
        playerOpenedAt = System.currentTimeMillis()
        return maybeShow(activity, BEFORE_PLAY)
    }

    /** Player exiting: maybe show an interstitial (only past exitMinWatchMs). */
    fun onPlayerExit(activity: Activity?): Boolean = maybeShow(activity, PLAYER_EXIT)

    fun onAdClosed() {
        adOpenAt = 0L  // ad is done; free the gate so the next play/exit can show one
        // Restart the watch timer so the return from the ad doesn't immediately
        // qualify as "watched long enough" to trigger another ad.
        if (playerOpenedAt != 0L) playerOpenedAt = System.currentTimeMillis()
    }

    // Ad group of this install, or null if ads are off/gated: inside the rollout
    // = "a", the rest = "n". Never throws.
    fun adGroup(ctx: Context): String? = try {
        val ads = RemoteConfig.current(ctx).ads
        when {
            !ads.enabled -> null
            ads.phoneOnly && AdLockActivity.isTvDevice(ctx) -> null
            !inRollout(ctx, ads) -> "n"
            else -> "a"
        }
    } catch (_: Throwable) {
        null
    }

    private fun inRollout(ctx: Context, cfg: RemoteConfig.Ads): Boolean {
        // Per-install bucket, scrambled and compared to the rollout percentage.
        val eff = (RemoteConfig.rolloutBucket(ctx) * 37 + 11) % 100
        return eff < cfg.rolloutPercent
    }

    private fun isOnline(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Throwable) {
        // If the connectivity check itself throws, the device counts as online so the ad path is
        // not blocked.
        true
    }

    // First-install time of the app, 0 if unavailable.
    private fun installedAt(ctx: Context): Long = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).firstInstallTime
    } catch (_: Throwable) {
        0L
    }

    // A trigger that passed the per-placement gates but was skipped. "skip_offline"
    // is counted (capped at 50) and reported once back online; other reasons are
    // logged per event.
    private fun skipped(ctx: Context, placement: String, step: String) {
        val p = prefs(ctx)
        if (step == "skip_offline") {
            // Capped at 50, so a long offline spell reports at most 50 events per placement.
            p.edit().putInt("offline_$placement", (p.getInt("offline_$placement", 0) + 1).coerceAtMost(50))
                .apply()
        } else {
            WaveStats.ad(ctx, WaveStats.newBreakId(), placement, step)
        }
    }

    private fun flushOfflineSkips(ctx: Context) {
        val p = prefs(ctx)
        for (placement in listOf(BEFORE_PLAY, PLAYER_EXIT)) {
            val key = "offline_$placement"
            val count = p.getInt(key, 0)
            if (count <= 0) continue
            // The count is reset before reporting, so if logging throws midway the remaining skips
            // are dropped rather than reported twice.
            p.edit().putInt(key, 0).apply()
            repeat(count) { WaveStats.ad(ctx, WaveStats.newBreakId(), placement, "skip_offline") }
        }
    }

    fun warmUp(activity: Activity?) {
        if (activity == null) return
        runCatching { MibeTroBridge.warmUp(activity, RemoteConfig.current(activity).ads) }
            .onFailure { Log.w(TAG, "warm-up failed", it) }
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns true only when an ad actually opened. Gates run in order: config, placement,
     * rollout, open ad, watch time, every-Nth counter, gap and daily cap, then network and install
     * age. Any throw is logged and ends as no ad.
     */
    fun maybeShow(activity: Activity?, placement: String): Boolean {
        activity ?: return false
        if (activity.isFinishing) return false
        return try {
            val ads = RemoteConfig.current(activity).ads
            if (!ads.enabled) return false
            // TV installs never serve ads when the config is phone-only.
            if (ads.phoneOnly && AdLockActivity.isTvDevice(activity)) return false
            val placementCfg = if (placement == BEFORE_PLAY) ads.beforePlay else ads.playerExit
            if (!placementCfg.enabled) return false
            // Rollout gate: only show to a slice of players (remote, kill-switchable)
            if (!inRollout(activity, ads)) return false
            // One ad at a time: a second won't layer over one already open
            if (adOpenAt != 0L && System.currentTimeMillis() - adOpenAt < AD_OPEN_MAX_MS) return false

            // Back online: report the skips counted while offline.
            val online = isOnline(activity)
            if (online) flushOfflineSkips(activity)

            // user must have watched at least exitMinWatchMs before an exit ad
            val now = System.currentTimeMillis()
            if (placement == PLAYER_EXIT) {
                val opened = playerOpenedAt
                // A recorded open time of 0 skips the watch check. Example: with exitMinWatchMs
                // 60000, an exit 40 s after opening gives skip_short.
                if (opened != 0L && now - opened < ads.exitMinWatchMs) {
                    playerOpenedAt = 0L   // exited before the threshold: reset so short
                                          // browsing sessions never accumulate toward an ad
                    skipped(activity, placement, "skip_short")
                    return false
                }
                playerOpenedAt = 0L       // threshold crossed: reset for the next exit cycle
            }

            val p = prefs(activity)
            // every Nth trigger of this placement
            val counter = "count_$placement"
            val n = p.getInt(counter, 0) + 1
            // The counter advances even when a later gate blocks the show. Example: every = 3
            // makes the 3rd, 6th and 9th trigger eligible; every = 0 throws and ends as no ad.
            p.edit().putInt(counter, n).apply()
            if (n % placementCfg.every != 0) return false

            // global interstitial gap + per-day cap
            val shownAt = System.currentTimeMillis()
            if (shownAt - p.getLong("last_shown", 0L) < ads.minGapMs) return false
            // Day key in the device's default time zone. A new key resets day_count to 0.
            val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(shownAt))
            val dayCount = if (p.getString("day", "") == day) p.getInt("day_count", 0) else 0
            if (dayCount >= ads.maxPerDay) return false

            // No internet: counted, not logged per event.
            if (!online) {
                skipped(activity, placement, "skip_offline")
                return false
            }

            // Grace period: never show ads to a fresh install.
            val grace = installedAt(activity)
            // An install time of 0 means it is unknown, and the grace check is skipped.
            if (grace > 0L && shownAt - grace < ads.newUserMs) {
                skipped(activity, placement, "skip_new")
                return false
            }

            // breakId ties open/load/show/click together
            val breakId = WaveStats.newBreakId()

            // Video placement: only the MibeTro SDK, under its own daily cap.
            if (placementCfg.network == "video") {
                val sdkDayCount = if (p.getString("sdk_day", "") == day) p.getInt("sdk_day_count", 0) else 0
                // Video never falls back to the code-based ad. A cap or no-fill ends with no ad
                // and no counters touched.
                if (!ads.mibetroEnabled || sdkDayCount >= ads.mibetroMaxPerDay) return false
                if (!MibeTroBridge.show(activity, ads, breakId, placement)) {
                    WaveStats.ad(activity, breakId, placement, "sdk_nofill")
                    return false
                }
                WaveStats.ad(activity, breakId, placement, "sdk")
                adOpenAt = shownAt
                p.edit()
                    .putString("sdk_day", day)
                    .putInt("sdk_day_count", sdkDayCount + 1)
                    .putLong("last_shown", shownAt)
                    .putString("day", day)
                    .putInt("day_count", dayCount + 1)
                    .apply()
                return true
            }

            // MibeTro on every Nth eligible show, otherwise the code-based ad.
            var opened = false
            if (placementCfg.network == "mibetro" && ads.mibetroEnabled) {
                val sdkCount = p.getInt("sdk_count", 0)
                val sdkDayCount = if (p.getString("sdk_day", "") == day) p.getInt("sdk_day_count", 0) else 0
                val next = sdkCount + 1
                // Example: mibetroEvery 4 and sdk_count 3 give next = 4, so the show is due. A due
                // show with no fill leaves sdk_count at 3, so the next eligible show is due again.
                // A show that is not due, including one blocked by the SDK daily cap, advances
                // sdk_count.
                val due = next % ads.mibetroEvery == 0 && sdkDayCount < ads.mibetroMaxPerDay
                if (due && MibeTroBridge.show(activity, ads, breakId, placement)) {
                    WaveStats.ad(activity, breakId, placement, "sdk")
                    p.edit()
                        .putInt("sdk_count", next)
                        .putString("sdk_day", day)
                        .putInt("sdk_day_count", sdkDayCount + 1)
                        .apply()
                    opened = true
                } else if (due) {
                    WaveStats.ad(activity, breakId, placement, "sdk_nofill")
                } else {
                    p.edit().putInt("sdk_count", next).apply()
                }
            }
            if (!opened) {
                // Fallback, also after an SDK no-fill. It opens only if codes exist.
                opened = ads.codes.isNotEmpty() && WaveAdActivity.open(activity, placement, breakId)
            }

            // count only when something actually opened
            if (opened) {
                // The gap and the daily cap count SDK and code-based shows together.
                adOpenAt = shownAt
                p.edit()
                    .putLong("last_shown", shownAt)
                    .putString("day", day)
                    .putInt("day_count", dayCount + 1)
                    .apply()
            }
            opened
        } catch (t: Throwable) {
            Log.w(TAG, "ad check failed", t)
            false
        }
    }
}
