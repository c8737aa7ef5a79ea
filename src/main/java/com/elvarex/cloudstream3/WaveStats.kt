/*
 * Tracks app usage for the stats backend: an install id, open and heartbeat events in the
 * foreground, play events and ad funnel steps. onForeground stores the application context and
 * sends either open or hb. It also schedules a heartbeat on the main looper that reposts itself
 * until onBackground cancels it. Events go through send, which builds a JSON record with install
 * id, version, device form and install kind, while ad builds a smaller record of its own. Both
 * hand their bytes to post, and both return early when the remote-config stats flag is off.
 */
package com.elvarex.cloudstream3

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import org.json.JSONObject

/** Open, heartbeat, play and ad events for the stats backend. */
object WaveStats {
    private const val PREFS = "wavestream_stats"
    private const val KEY_ID = "iid"
    private const val KEY_KIND = "kind"
    private const val KEY_LAST_OPEN = "last_open"
    private const val URL_EVENT = "https://api.stats-host.example/v1/ev"
    private const val URL_AD = "https://api.stats-host.example/v1/ad"
    private const val OPEN_INTERVAL_MS = 10 * 60 * 1000L
    private const val HEARTBEAT_MS = 4 * 60 * 1000L

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by onForeground and read by the heartbeat, which sends nothing while it is null.
     */
    private var appCtx: Context? = null
    private val heartbeat = object : Runnable {
        override fun run() {
            appCtx?.let { send(it, "hb") }
            // Reposts itself, so once posted it repeats every four minutes until removeCallbacks
            // runs.
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    /**
     * Created on first use as 16 random bytes written as 32 lowercase hex characters, then
     * returned from preferences on later calls.
     */
    private fun installId(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.getString(KEY_ID, null)?.let { return it }
        val b = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val id = b.joinToString("") { "%02x".format(it) }
        // kind is stored once, together with the id
        sp.edit().putString(KEY_ID, id).putString(KEY_KIND, installKind(ctx)).apply()
        return id
    }

    private fun installKind(ctx: Context): String = try {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // More than a minute between first install and last update marks an updated install;
        // otherwise it counts as new.
        if (info.lastUpdateTime - info.firstInstallTime > 60_000) "u" else "n"
    } catch (_: Throwable) {
        ""
    }

    /** Counts an open at most once per OPEN_INTERVAL_MS and restarts the heartbeat. */
    fun onForeground(ctx: Context) {
        val a = ctx.applicationContext
        appCtx = a
        val sp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A missing timestamp reads as 0, so the first foreground call sends open.
        if (now - sp.getLong(KEY_LAST_OPEN, 0L) > OPEN_INTERVAL_MS) {
            sp.edit().putLong(KEY_LAST_OPEN, now).apply()
            send(a, "open")
        } else {
            // within the interval: heartbeat only
            send(a, "hb")
        }
        // Removing first means repeated foreground calls don't stack extra heartbeats.
        handler.removeCallbacks(heartbeat)
        handler.postDelayed(heartbeat, HEARTBEAT_MS)
    }

    fun onBackground() {
        handler.removeCallbacks(heartbeat)
    }

    /** Sends a play event. */
    fun play(ctx: Context?) {
        ctx?.applicationContext?.let { a -> send(a, "play") }
    }

    /** Random 16-byte hex id for one ad break. */
    fun newBreakId(): String {
        val b = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return b.joinToString("") { "%02x".format(it) }
    }

    /** Sends one ad funnel step of a break. */
    fun ad(ctx: Context?, breakId: String, placement: String, step: String) {
        val a = ctx?.applicationContext ?: return
        if (!RemoteConfig.current(a).flag("stats", true)) return
        // Unlike send, this record carries no version, device form or install kind.
        val body = JSONObject()
            .put("i", installId(a))
            .put("b", breakId)
            .put("p", placement)
            .put("s", step)
            .toString().toByteArray(Charsets.UTF_8)
        post(URL_AD, body)
    }

    private fun send(ctx: Context, event: String) {
        // skipped when stats are off in remote config
        if (!RemoteConfig.current(ctx).flag("stats", true)) return
        val json = JSONObject()
            .put("i", installId(ctx))
            .put("v", BuildConfig.VERSION_CODE)
            .put("p", if (AdLockActivity.isTvDevice(ctx)) "tv" else "phone")
            .put("e", event)
            .put("k", ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_KIND, "") ?: "")
        // ad group only when one is known
        WaveAds.adGroup(ctx)?.let { json.put("g", it) }
        post(URL_EVENT, json.toString().toByteArray(Charsets.UTF_8))
    }

    /** Fire-and-forget POST on a daemon thread. */
    private fun post(url: String, body: ByteArray) {
        // Each call starts its own thread; failures are swallowed by runCatching, and the response
        // code is read only to complete the exchange.
        Thread {
            runCatching {
                val c = URL(url).openConnection() as HttpURLConnection
                try {
                    c.requestMethod = "POST"
                    c.connectTimeout = 8_000
                    c.readTimeout = 8_000
                    c.instanceFollowRedirects = false
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(body) }
                    c.responseCode
                } finally {
                    c.disconnect()
                }
            }
        }.apply { isDaemon = true }.start()
    }
}
