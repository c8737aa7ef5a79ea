/*
 * Downloads, checks, stores and parses the app's remote config into immutable data classes.
 * refresh takes a {v, payload, sig} envelope from download, checks its signature in
 * verifyEnvelope, and drops any payload whose seq is not higher than the stored one. It then
 * parses the payload, saves it and puts the result in the volatile cached field. current returns
 * that field; if it is empty, it uses the payload saved in SharedPreferences, and after that the
 * all-defaults config that parse builds from an empty object. Whenever a config becomes current,
 * applyBlockedProviders applies its disabled provider names and may reset the home page.
 */
package com.elvarex.cloudstream3

import android.content.Context
import android.util.Base64
import android.util.Log
import com.elvarex.cloudstream3.utils.DataStoreHelper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Server-driven app config fetched from the API.
 *
 *  • Response is `{v, payload, sig}` where `payload` is the config JSON and
 *    `sig` is an ECDSA (SHA256) signature over the raw payload bytes.
 *  • The signature is verified with [PUBLIC_KEY_B64] *before* anything is read
 *    out of the payload.
 *  • Network failures are swallowed. The last valid config is cached on disk,
 *    so it survives restarts and outages.
 */
object RemoteConfig {

    /**
     * Log tag shared by every warning and info line this object writes.
     */
    private const val TAG = "RemoteConfig"
    /**
     * Only endpoint download contacts; redirects are not followed, so the reply must come from
     * this URL itself.
     */
    private const val CONFIG_URL = "https://api.streamhub.example/v1/config"
    // Update downloads are accepted ONLY under this prefix, so a config can't
    // retarget the installer to an arbitrary https host.
    const val APK_URL_PREFIX = "https://api.streamhub.example/apk/"
    /**
     * One private SharedPreferences file holds the last saved payload, its seq, the last poll time
     * and the rollout bucket.
     */
    private const val PREFS = "wavestream_remote"
    private const val KEY_PAYLOAD = "payload"
    /**
     * Used both as the payload's JSON key and as the preference key, so the stored seq is the same
     * number read from the payload.
     */
    private const val KEY_SEQ = "seq"
    private const val KEY_FETCHED_AT = "fetched_at"
    /**
     * The stored value -1 (absent) means no bucket has been drawn yet.
     */
    private const val KEY_BUCKET = "rollout_bucket"
    /**
     * Equals 300,000 ms, compared with the fetched_at stamp; a forced refresh skips this check.
     */
    private const val MIN_REFRESH_MS = 5L * 60 * 1000 // refetch at most every 5 min
    /**
     * 262,144 bytes; download stops reading and throws once the body grows past this.
     */
    private const val MAX_BODY_BYTES = 256 * 1024
    /**
     * Used by parse when verify.url is missing or fails httpsOrNull.
     */
    private const val DEFAULT_VERIFY_URL = "https://verify.example/page/"
    private const val DEFAULT_TELEGRAM = "https://t.me/+ExampleInvite"
    /**
     * Also serves as the ads base URL fallback, not only the website link.
     */
    private const val DEFAULT_WEBSITE = "https://streamhub.example/"

    // ECDSA public key (X.509 DER, base64) that config signatures are verified against.
    private const val PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEKTX2MI8LckWI1lMSH52PbNzmR7ueDCa/" +
        "WVIRQNy6nBdgXTg2CYe3bz8djY/MKkKVO3adryKQxk7yVFf74/6/pQ=="

    data class Ads(
        val enabled: Boolean,
        val phoneOnly: Boolean,
        val minGapMs: Long,
        val maxPerDay: Int,
        val skipSeconds: Int,
        val baseUrl: String,
        val title: String,
        val buttonText: String,
        val codes: List<AdCode>,
        val beforePlay: AdPlacement,
        val playerExit: AdPlacement,
        val mibetroEnabled: Boolean,
        val mibetroEvery: Int,
        val mibetroMaxPerDay: Int,
        val rolloutPercent: Int,
        val newUserMs: Long,
        val exitMinWatchMs: Long,
    )
    /**
     * every is clamped to 1..100 and network is limited to "js", "mibetro" or "video" by
     * parsePlacement.
     */
    data class AdPlacement(val enabled: Boolean, val every: Int, val network: String)
    data class ContentFilter(
        val defaultHideAdult: Boolean,
        val rowKeywords: List<String>,
        val titleKeywords: List<String>,
    )
    data class AdCode(val id: String, val name: String, val html: String)
    /**
     * buttonUrl is null unless the configured value passes httpsOrNull.
     */
    data class Block(val enabled: Boolean, val title: String, val message: String, val buttonText: String, val buttonUrl: String?)

    // Who a targeted config applies to: app-version range + platform.
    data class Target(val minVersion: Int, val maxVersion: Int, val platform: String) {
        /**
         * A maxVersion of 0 means no upper bound. For example, min 10 and max 0 match version 15,
         * but min 10 and max 12 do not. Any platform other than "tv" or "phone" matches every
         * device.
         */
        fun matches(ctx: Context): Boolean {
            val v = BuildConfig.VERSION_CODE
            if (v < minVersion || (maxVersion > 0 && v > maxVersion)) return false
            return when (platform) {
                "tv" -> AdLockActivity.isTvDevice(ctx)
                "phone" -> !AdLockActivity.isTvDevice(ctx)
                else -> true // "all"
            }
        }
    }

    data class Announcement(
        val enabled: Boolean, val id: String, val title: String, val message: String,
        val buttonText: String, val buttonUrl: String?, val showOnce: Boolean,
        val notify: Boolean, val target: Target,
    )
    data class Update(
        val versionCode: Int,
        val versionName: String,
        val minVersionCode: Int,
        val apkUrl: String?,
        val sha256: String,
        val size: Long,
        val changelog: String,
        /** 0–100 phased-rollout share. */
        val rolloutPercent: Int,
    )
    data class Extensions(
        val disabled: Set<String>,
        val defaultProvider: String?,
        val autoDownload: Boolean,
    )
    data class ErrorHelp(val enabled: Boolean, val message: String, val buttonText: String, val buttonUrl: String?, val report: Boolean)
    /**
     * value holds a Boolean, Int or String that matches type, as built in parse.
     */
    data class DefaultSetting(val key: String, val type: String, val value: Any)
    data class Verify(
        val enabled: Boolean,
        val url: String,
        val validMs: Long,
        val graceMs: Long,
        val requiredAttempts: Int,
        /** "page" or "game". */
        val mode: String,
        /** "external" (browser) or "inapp" (in-app WebView). */
        val openIn: String,
        /** https URL used for mode="game"; null if none is set. */
        val gameUrl: String?,
        val gameSeconds: Int,
        /** Minimum taps required in the game. */
        val gameMinTaps: Int,
        /** Whether the game has to return a result. */
        val gameRequireResult: Boolean,
        /** Minimum final game score. */
        val gameMinScore: Int,
        /** When true, the verify step is skipped for users who play ads. */
        val skipForAdUsers: Boolean,
    ) {
        /** The mini-game is usable only if a game URL is set. */
        val isGame: Boolean get() = mode == "game" && gameUrl != null
        /**
         * openIn can only be "inapp" or "external" after parse, so any other server value opens
         * the browser.
         */
        val inApp: Boolean get() = openIn == "inapp"
    }

    data class Banner(
        val enabled: Boolean, val id: String, val title: String, val subtitle: String,
        val imageUrl: String?, val buttonText: String, val buttonUrl: String?,
        val dismissible: Boolean, val target: Target,
    )

    /**
     * Built only by parse, so every field has already been defaulted, clamped or filtered; nothing
     * else checks these values again.
     */
    data class Config(
        val seq: Long,
        val ads: Ads,
        val contentFilter: ContentFilter,
        val block: Block,
        val blockedVersions: Set<Int>,
        val verify: Verify,
        val telegramUrl: String,
        val websiteUrl: String,
        val announcement: Announcement,
        val update: Update,
        val extensions: Extensions,
        val errorHelp: ErrorHelp,
        val defaultsRev: Int,
        val defaults: List<DefaultSetting>,
        val banner: Banner,
        val providerArt: Map<String, String>,
        val providerIcons: Map<String, String>,
        /** Generic server flags (no schema change needed to add one). */
        private val flags: JSONObject,
    ) {
        /**
         * Reads a key from the raw flags object, so a new flag works without a schema change; a
         * missing key returns default.
         */
        fun flag(name: String, default: Boolean = false): Boolean = flags.optBoolean(name, default)
        fun flagString(name: String, default: String = ""): String = flags.optString(name, default)

        /**
         * Compares this build's version code with the positive integers in blocked_versions.
         */
        val isThisVersionBlocked: Boolean
            get() = BuildConfig.VERSION_CODE in blockedVersions
    }

    @Volatile private var cached: Config? = null
    /**
     * Monitor held by refresh, so two concurrent refreshes cannot both pass the seq check and save
     * payloads out of order.
     */
    private val refreshLock = Object()

    /** Current config. Never blocks on network — disk cache, else safe defaults. */
    fun current(ctx: Context): Config {
        // Fast path: once a config is cached, current does not touch disk or reapply blocked
        // providers.
        cached?.let { return it }
        val p = prefs(ctx)
        // Only refresh writes this payload, and only after signature and seq checks pass, so it is
        // parsed again here without another signature check.
        p.getString(KEY_PAYLOAD, null)?.let { stored ->
            runCatching { parse(JSONObject(stored)) }
                .onFailure { Log.w(TAG, "stored config unreadable: $it") }
                .getOrNull()?.let {
                    cached = it
                    applyBlockedProviders(it)
                    return it
                }
        }
        // Reached when nothing is saved or the saved text fails to parse; an empty JSON object
        // yields every default from parse.
        return parse(JSONObject()).also {
            cached = it
            applyBlockedProviders(it)
        }
    }

    /**
     * Hide the provider NAMES listed in the config, and move the home page off
     * a provider that is now blocked.
     */
    private fun applyBlockedProviders(cfg: Config) {
        // Any exception in the provider updates is swallowed by runCatching, so a failure here
        // cannot break current or refresh.
        runCatching {
            val blocked = cfg.extensions.disabled
            Log.i(TAG, "blocked providers: ${blocked.size}")
            // Sets the same one-entry preferred list every time, whatever cfg contains.
            APIHolder.setPreferredSources(listOf("NivinCNC"))
            APIHolder.setBlockedNames(blocked)
            // If the selected home page is a now-blocked provider, fall back to the
            // configured default provider, or to none if that one is blocked too.
            val home = DataStoreHelper.getCurrentHomePage()
            // Names are compared case-insensitively. For example, a home page "Foo" with blocked
            // {"FOO"} is moved to defaultProvider, or to null if that provider is also blocked.
            if (home != null && blocked.any { it.equals(home, ignoreCase = true) }) {
                val def = cfg.extensions.defaultProvider?.takeIf {
                    blocked.none { b -> b.equals(it, true) }
                }
                DataStoreHelper.setCurrentHomePage(def)
            }
        }
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Stable 0–99 bucket for staged rollouts. Persisted so the SAME device keeps
     * the same slot every launch.
     */
    fun rolloutBucket(ctx: Context): Int {
        val p = prefs(ctx)
        // -1 is the not-yet-drawn sentinel; any stored value outside 0..99 also causes a new draw.
        val stored = p.getInt(KEY_BUCKET, -1)
        if (stored in 0..99) return stored
        // nextInt(100) returns 0..99. The value is saved with apply(), which writes in the
        // background, and is returned at once.
        val b = SecureRandom().nextInt(100)
        p.edit().putInt(KEY_BUCKET, b).apply()
        return b
    }

    /**
     * Hits the network synchronously — call from a background thread.
     * Returns true if a NEW (valid, higher-seq) config was applied.
     */
    fun refresh(ctx: Context, force: Boolean = false): Boolean = synchronized(refreshLock) {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        // Rate limit. With fetched_at at 1,000,000 and now at 1,200,000, the 200,000 ms gap is
        // below 300,000, so no request is made. A stamp of 0 (never polled) always lets the fetch
        // through.
        if (!force && now - p.getLong(KEY_FETCHED_AT, 0L) < MIN_REFRESH_MS) return false
        try {
            // A null result (wrong version or bad signature) returns false without stamping the
            // poll time, so the next call tries again; exceptions go to the catch below.
            val payload = verifyEnvelope(download()) ?: return false
            val obj = JSONObject(payload)
            val seq = obj.optLong(KEY_SEQ, 0L)

            // Stamp the poll time even when there's nothing new, so we don't refetch every launch.
            p.edit().putLong(KEY_FETCHED_AT, now).apply()
            // Same or older seq: nothing is stored. This blocks replay of an older signed payload
            // and also ignores re-delivery of the current one.
            if (seq <= p.getLong(KEY_SEQ, 0L)) return false

            // parse runs before saving, so a payload that throws while being parsed is never
            // written to disk or made current.
            val parsed = parse(obj) // validate fully before we persist
            // The raw signed payload text is saved rather than the parsed object; current parses
            // it again after a restart.
            p.edit().putString(KEY_PAYLOAD, payload).putLong(KEY_SEQ, seq).apply()
            cached = parsed
            applyBlockedProviders(parsed)
            return true
        } catch (t: Exception) {
            Log.w(TAG, "refresh failed: ${t.javaClass.simpleName}: ${t.message}")
            return false
        }
    }

    private fun download(): String {
        val conn = URL(CONFIG_URL).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            // With redirects off, a 3xx reply is not followed; its status code is not 200, so it
            // fails the check below.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty(
                "User-Agent",
                "WaveStream/${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
            )
            // Anything other than 200 throws, and refresh treats that as a failed poll.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${conn.responseCode}")
            val out = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // Checked after each chunk of up to 8192 bytes, so reading stops as soon as
                    // the running total passes the limit.
                    if (out.size() > MAX_BODY_BYTES) throw IllegalStateException("config too large")
                }
            }
            // The body is decoded as UTF-8 only after it has been read completely.
            return out.toString("UTF-8")
        } finally {
            // Runs after success and after any throw, so the connection is released on every path.
            conn.disconnect()
        }
    }

    /**
     * Verifies {v, payload, sig} and returns the payload JSON string, or null if
     * the envelope version is unknown or the signature doesn't check out.
     */
    private fun verifyEnvelope(body: String): String? {
        val env = JSONObject(body)
        // optInt returns 0 for a missing or non-numeric v, so only an explicit version 1 gets past
        // this point.
        if (env.optInt("v") != 1) return null
        // The payload is Base64 text; the signature covers these decoded bytes, not the Base64
        // string. getString throws if a field is missing, and refresh catches it.
        val payload = Base64.decode(env.getString("payload"), Base64.DEFAULT)
        val sig = Base64.decode(env.getString("sig"), Base64.DEFAULT)
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)))
        // Java's SHA256withECDSA verifier expects the signature in DER encoding.
        val sigOk = Signature.getInstance("SHA256withECDSA").run {
            initVerify(pub)
            update(payload)
            verify(sig)
        }
        if (!sigOk) {
            Log.w(TAG, "signature check failed — ignoring config")
            return null
        }
        // Returns the same bytes that were checked, decoded as UTF-8, so what gets parsed and
        // saved is exactly what was signed.
        return payload.toString(Charsets.UTF_8)
    }

    /** Accepts only https URLs shorter than 2048 chars. */
    private fun httpsOrNull(url: String?): String? {
        val u = url?.trim() ?: return null
        // The limit is strict: 2047 characters pass and 2048 do not. Plain http or any other
        // scheme returns null.
        return u.takeIf { it.startsWith("https://") && it.length < 2048 }
    }

    // ── parsing (defensive: every field falls back to a safe default) ───────

    private fun parse(j: JSONObject): Config {
        // Each missing section becomes an empty object, so every lookup below falls back to its
        // default. extensions stays nullable because its defaults differ when it is absent.
        val block = j.optJSONObject("block") ?: JSONObject()
        val verify = j.optJSONObject("verify") ?: JSONObject()
        val links = j.optJSONObject("links") ?: JSONObject()
        val an = j.optJSONObject("announcement") ?: JSONObject()
        val upd = j.optJSONObject("update") ?: JSONObject()
        val ext = j.optJSONObject("extensions")
        val eh = j.optJSONObject("error_help") ?: JSONObject()
        val defs = j.optJSONObject("defaults") ?: JSONObject()
        val bn = j.optJSONObject("banner") ?: JSONObject()
        val ads = j.optJSONObject("ads") ?: JSONObject()
        val cf = j.optJSONObject("content_filter") ?: JSONObject()
        fun stringList(obj: JSONObject, key: String): List<String> {
            val a = obj.optJSONArray(key) ?: return emptyList()
            val out = mutableListOf<String>()
            for (i in 0 until a.length()) {
                // Entries that optString cannot give as text are skipped; the rest are kept in
                // order.
                val s = a.optString(i, null) ?: continue
                out += s
            }
            return out
        }

        // Example: " Anime " becomes "anime". Entries shorter than 2 or longer than 60 characters
        // are dropped, then duplicates are removed, and at most the first 500 are kept.
        fun parseKeywords(key: String): List<String> {
            return stringList(cf, key)
                .map { it.trim().lowercase() }
                .filter { it.length in 2..60 }
                .distinct()
                .take(500)
        }

        // Clamp every number so a bad panel value can't produce a broken config.
        // minGapMs is fractional ("3"=3min, "0.5"=30s).
        val codeList = ads.optJSONArray("codes")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // A code survives only if enabled is explicitly true, in_app is not false, and the
                // trimmed HTML is 1 to 20,000 characters long.
                val html = o.optString("html", "").trim()
                if (!o.optBoolean("enabled", false) || !o.optBoolean("in_app", true) ||
                    html.isEmpty() || html.length > 20_000) return@mapNotNull null
                // A missing id defaults to "ad" plus the array index; id is cut to 60 characters
                // and name to 80.
                AdCode(o.optString("id", "ad$i").take(60), o.optString("name", "").take(80), html)
            }
        } ?: emptyList()

        // Fractional units are clamped first and then converted. min_gap_minutes 0.5 gives 30,000
        // ms, 3 gives 180,000 ms, and 2000 is clamped to 1440 (86,400,000 ms). new_user_hours 24
        // gives 86,400,000 ms.
        val adCfg = Ads(
            enabled = ads.optBoolean("enabled", false),
            phoneOnly = ads.optBoolean("phone_only", true),
            minGapMs = ((ads.optDouble("min_gap_minutes", 3.0).coerceIn(0.0, 1440.0)) * 60_000L).toLong(),
            maxPerDay = ads.optInt("max_per_day", 20).coerceIn(0, 500),
            skipSeconds = ads.optInt("skip_seconds", 5).coerceIn(0, 60),
            baseUrl = httpsOrNull(ads.optString("base_url")) ?: DEFAULT_WEBSITE,
            title = ads.optString("title", "Advertisement").take(80),
            buttonText = ads.optString("button_text", "Continue").take(40),
            codes = codeList,
            beforePlay = parsePlacement(ads.optJSONObject("before_play")),
            playerExit = parsePlacement(ads.optJSONObject("player_exit")),
            mibetroEnabled = ads.optBoolean("mibetro_enabled", false),
            mibetroEvery = ads.optInt("mibetro_every", 5).coerceIn(1, 100),
            mibetroMaxPerDay = ads.optInt("mibetro_max_per_day", 1).coerceIn(0, 100),
            rolloutPercent = ads.optInt("rollout_percent", 100).coerceIn(0, 100),
            newUserMs = ((ads.optDouble("new_user_hours", 24.0).coerceIn(0.0, 720.0)) * 3_600_000L).toLong(),
            exitMinWatchMs = ((ads.optDouble("exit_min_watch_minutes", 5.0).coerceIn(0.0, 600.0)) * 60_000L).toLong(),
        )

        val contentFilter = ContentFilter(
            defaultHideAdult = cf.optBoolean("default_hide_adult", true),
            rowKeywords = parseKeywords("row_keywords"),
            titleKeywords = parseKeywords("title_keywords"),
        )

        val blockCfg = Block(
            enabled = block.optBoolean("enabled", false),
            title = block.optString("title", "Maintenance"),
            message = block.optString("message", ""),
            buttonText = block.optString("button_text", "OK"),
            buttonUrl = httpsOrNull(block.optString("button_url")),
        )

        // valid_hours is clamped to 0.25..168, so the shortest validity is 900,000 ms. Unless the
        // verify section sets enabled to false, verification stays on.
        val verifyCfg = Verify(
            enabled = verify.optBoolean("enabled", true),
            url = httpsOrNull(verify.optString("url")) ?: DEFAULT_VERIFY_URL,
            validMs = ((verify.optDouble("valid_hours", 6.0).coerceIn(0.25, 168.0)) * 3_600_000L).toLong(),
            graceMs = ((verify.optDouble("grace_minutes", 5.0).coerceIn(0.0, 1440.0)) * 60_000L).toLong(),
            requiredAttempts = verify.optInt("required_attempts", 1).coerceIn(1, 5),
            mode = if (verify.optString("mode") == "game") "game" else "page",
            openIn = if (verify.optString("open_in") == "inapp") "inapp" else "external",
            gameUrl = httpsOrNull(verify.optString("game_url")), // must be https
            gameSeconds = verify.optInt("game_seconds", 60).coerceIn(10, 600),
            gameMinTaps = verify.optInt("game_min_taps", 8).coerceIn(0, 200),
            gameRequireResult = verify.optBoolean("game_require_result", true),
            gameMinScore = verify.optInt("game_min_score", 50).coerceIn(0, 1_000_000),
            skipForAdUsers = verify.optBoolean("skip_for_ad_users", false),
        )

        val telegram = httpsOrNull(links.optString("telegram")) ?: DEFAULT_TELEGRAM
        val website = httpsOrNull(links.optString("website")) ?: DEFAULT_WEBSITE

        // A missing target object gives min 0, max 0 and platform "all", which Target.matches
        // accepts for every build and device.
        val target = fun (o: JSONObject?): Target = Target(
            minVersion = o?.optInt("min_version", 0) ?: 0,
            maxVersion = o?.optInt("max_version", 0) ?: 0,
            platform = o?.optString("platform", "all")?.takeIf { it == "phone" || it == "tv" } ?: "all",
        )

        val announcement = Announcement(
            enabled = an.optBoolean("enabled", false) && an.optString("message").isNotBlank(),
            id = an.optString("id", ""),
            title = an.optString("title", ""),
            message = an.optString("message", ""),
            buttonText = an.optString("button_text", "OK"),
            buttonUrl = httpsOrNull(an.optString("button_url")),
            showOnce = an.optBoolean("show_once", true),
            notify = an.optBoolean("notify", false),
            target = target(an.optJSONObject("target")),
        )

        // Hard-pin the installer to the signed-APK host: a config can
        // only ever swap the file name under APK_URL_PREFIX, never the host.
        val apkUrl = httpsOrNull(upd.optString("apk_url"))
            ?.takeIf { it.startsWith(APK_URL_PREFIX) }
        // The hash is lowercased before matching, so uppercase hex is accepted. Anything other
        // than exactly 64 hex characters becomes empty.
        val sha = upd.optString("sha256").lowercase()
            .takeIf { it.matches(Regex("[0-9a-f]{64}")) } ?: ""
        val update = Update(
            versionCode = upd.optInt("version_code", 0),
            versionName = upd.optString("version_name", ""),
            minVersionCode = upd.optInt("min_version_code", 0),
            apkUrl = if (sha.isEmpty()) null else apkUrl,
            sha256 = sha,
            size = upd.optLong("size", 0L),
            changelog = upd.optString("changelog", ""),
            rolloutPercent = upd.optInt("rollout_percent", 100).coerceIn(0, 100),
        )

        // Names are trimmed, empty ones are removed, and the set drops duplicates that match
        // exactly; case differences are only handled later, in applyBlockedProviders.
        val extensions = Extensions(
            disabled = ext?.optJSONArray("disabled").let { a ->
                (a?.let { (0 until it.length()).mapNotNull(it::optString) } ?: emptyList())
                    .map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            },
            defaultProvider = (ext?.optString("default_provider") ?: "Castle TV (Use VLC)")
                .trim().takeIf { it.isNotEmpty() },
            autoDownload = ext?.optBoolean("auto_download", true) ?: true,
        )

        val errorHelp = ErrorHelp(
            enabled = eh.optBoolean("enabled", false),
            message = eh.optString("message", ""),
            buttonText = eh.optString("button_text", "Help"),
            buttonUrl = httpsOrNull(eh.optString("button_url")),
            report = eh.optBoolean("report", true),
        )

        val defaultsRev = defs.optInt("rev", 0)
        val defaults = defs.optJSONArray("items")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val key = o.optString("key")
                // Keys must be 1 to 80 characters from letters, digits, underscore and dot; others
                // are dropped, as are unknown types. A missing value reads as false, 0 or an empty
                // string.
                if (!key.matches(Regex("[A-Za-z0-9_.]{1,80}"))) return@mapNotNull null
                when (o.optString("type")) {
                    "bool" -> DefaultSetting(key, "bool", o.optBoolean("value"))
                    "int" -> DefaultSetting(key, "int", o.optInt("value"))
                    "string" -> DefaultSetting(key, "string", o.optString("value"))
                    else -> null
                }
            }
        } ?: emptyList()

        val banner = Banner(
            enabled = bn.optBoolean("enabled", false) &&
                (bn.optString("title").isNotBlank() || bn.optString("image_url").isNotBlank()),
            id = bn.optString("id", ""),
            title = bn.optString("title", ""),
            subtitle = bn.optString("subtitle", ""),
            imageUrl = httpsOrNull(bn.optString("image_url")),
            buttonText = bn.optString("button_text", ""),
            buttonUrl = httpsOrNull(bn.optString("button_url")),
            dismissible = bn.optBoolean("dismissible", true),
            target = target(bn.optJSONObject("target")),
        )

        // Entries whose value fails httpsOrNull are left out, so every kept value is an https URL.
        val providerArt = j.optJSONObject("provider_art")?.let { m ->
            m.keys().asSequence().mapNotNull { k ->
                httpsOrNull(m.optString(k))?.let { k to it }
            }.toMap()
        } ?: emptyMap()
        val providerIcons = j.optJSONObject("provider_icons")?.let { m ->
            m.keys().asSequence().mapNotNull { k ->
                httpsOrNull(m.optString(k))?.let { k to it }
            }.toMap()
        } ?: emptyMap()
        // Kept raw and exposed only through Config.flag and Config.flagString.
        val flags = j.optJSONObject("flags") ?: JSONObject()

        return Config(
            seq = j.optLong(KEY_SEQ, 0L),
            ads = adCfg,
            contentFilter = contentFilter,
            block = blockCfg,
            blockedVersions = j.optJSONArray("blocked_versions").let { arr ->
                val out = mutableSetOf<Int>()
                if (arr != null) for (i in 0 until arr.length()) {
                    // Non-numeric entries read as -1, and they are skipped along with zero and
                    // negative numbers.
                    val v = arr.optInt(i, -1); if (v > 0) out += v
                }
                out
            },
            verify = verifyCfg,
            telegramUrl = telegram,
            websiteUrl = website,
            announcement = announcement,
            update = update,
            extensions = extensions,
            errorHelp = errorHelp,
            defaultsRev = defaultsRev,
            defaults = defaults,
            banner = banner,
            providerArt = providerArt,
            providerIcons = providerIcons,
            flags = flags,
        )
    }

    /**
     * A null section gives a disabled placement with every 1 and network "js"; every is clamped to
     * 1..100.
     */
    private fun parsePlacement(obj: JSONObject?): AdPlacement = AdPlacement(
        enabled = obj?.optBoolean("enabled", false) ?: false,
        every = (obj?.optInt("every", 1) ?: 1).coerceIn(1, 100),
        network = obj?.optString("network", "js")?.takeIf {
            it == "js" || it == "mibetro" || it == "video" } ?: "js",
    )
}
