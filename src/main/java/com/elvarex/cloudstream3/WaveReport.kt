/*
 * Sends a one-off failure report for a named provider, with limits kept on the device.
 * providerFailed cleans up the provider name and checks the remote-config switch. It then reads
 * shared preferences for a cooldown per kind and provider and for a daily cap. If both allow it,
 * it records the attempt and posts a small JSON body from a daemon thread. The preferences hold
 * the cooldown timestamps, the current day index and that day's count, so the limits last across
 * restarts.
 */
package com.elvarex.cloudstream3

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Reports provider failures to the stats backend. */
object WaveReport {
    private const val REPORT_URL = "https://api.stats-host.example/v1/report"
    private const val PREFS = "wavestream_report"
    private const val MAX_PER_DAY = 30
    private const val SAME_KEY_INTERVAL_MS = 30 * 60 * 1000L // dedupe per kind and provider

    /**
     * wire is the value sent as k and is also part of the cooldown key.
     */
    enum class Kind(val wire: String) { HOME("home"), NO_LINKS("no_links"), PLAYER("player") }

    fun providerFailed(ctx: Context, provider: String?, kind: Kind) {
        // The name is trimmed and cut to 60 characters; null, empty or blank names return without
        // reporting.
        val p = provider?.trim()?.take(60)?.ifEmpty { null } ?: return
        // reporting can be switched off in remote config
        if (!RemoteConfig.current(ctx).errorHelp.report) return

        val appCtx = ctx.applicationContext
        val sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Whole days since the epoch, e.g. now 172,800,000 gives day 2; when the stored day
        // differs, the count starts again at 0.
        val day = now / 86_400_000L
        val dedupeKey = "last_${kind.wire}_$p"
        // A missing key reads as 0, so the first report for a kind and provider pair passes.
        if (now - sp.getLong(dedupeKey, 0L) < SAME_KEY_INTERVAL_MS) return
        val count = if (sp.getLong("day", -1L) == day) sp.getInt("count", 0) else 0
        if (count >= MAX_PER_DAY) return
        // the attempt is counted before sending
        sp.edit().putLong(dedupeKey, now).putLong("day", day).putInt("count", count + 1).apply()

        val body = JSONObject()
            .put("v", BuildConfig.VERSION_CODE)
            .put("p", p)
            .put("k", kind.wire)
            .toString().toByteArray(Charsets.UTF_8)

        // Network errors are swallowed by runCatching, and the limits are already spent, so a
        // failed send is not retried.
        Thread {
            runCatching {
                val c = URL(REPORT_URL).openConnection() as HttpURLConnection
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
