package com.mibetro.ads

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the raw config document for an MibeTro [mibetroAppId] from
 * `<baseUrl>/<appId>.json`. Blocking; run it off the main thread. Throws on
 * any transport / HTTP failure; [MibeTroConfigParser] does the field-level
 * validation.
 */
internal object MibeTroConfigFetcher {

    /** Full config URL for [mibetroAppId] under [baseUrl] (trailing slashes
     * trimmed) — `<baseUrl>/<appId>.json`. */
    fun configUrl(baseUrl: String, mibetroAppId: String) =
        "${baseUrl.trimEnd('/')}/$mibetroAppId.json"

    /**
     * connectTimeout and readTimeout each get the full timeoutMs, so a slow server can take about
     * twice that before failing.
     */
    fun fetch(baseUrl: String, mibetroAppId: String, timeoutMs: Int = 10_000): String {
        val conn = URL(configUrl(baseUrl, mibetroAppId)).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        return try {
            val code = conn.responseCode
            // Only 200 is accepted; any other status, including other 2xx codes, throws.
            if (code != HttpURLConnection.HTTP_OK)
                throw IOException("config fetch failed: HTTP $code")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            conn.disconnect()
        }
    }
}
