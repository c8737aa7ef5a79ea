package com.elvarex.cloudstream3

import android.content.Context
import java.security.SecureRandom

/** What the ad-lock gate remembers: first launch, the pending nonce, attempts and the last verification. */
object VerifyPrefs {
    private const val PREFS = "wavestream_verify"
    private const val KEY_FIRST_LAUNCH = "first_launch"
    private const val KEY_VERIFIED_AT = "verified_at"
    private const val KEY_NONCE = "nonce"
    private const val KEY_ATTEMPTS = "attempts"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun seedFirstLaunch(ctx: Context) {
        val p = prefs(ctx)
        if (!p.contains(KEY_FIRST_LAUNCH)) p.edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply()
    }

    fun isVerified(ctx: Context): Boolean {
        val verify = RemoteConfig.current(ctx).verify
        if (!verify.enabled) return true
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        val first = p.getLong(KEY_FIRST_LAUNCH, 0L)
        if (first > 0L && now - first < verify.graceMs) return true
        val at = p.getLong(KEY_VERIFIED_AT, 0L)
        if (at > 0L && now - at < verify.validMs) return true
        return verify.skipForAdUsers && WaveAds.adGroup(ctx) == "a"
    }

    /** A fresh random nonce for the verify page; it replaces the last one. */
    fun generateAndStoreNonce(ctx: Context): String {
        val b = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val nonce = b.joinToString("") { "%02x".format(it) }
        prefs(ctx).edit().putString(KEY_NONCE, nonce).apply()
        return nonce
    }

    /** True only for the stored nonce, which is used up by the check. */
    fun validateAndConsumeToken(ctx: Context, token: String): Boolean {
        val p = prefs(ctx)
        val nonce = p.getString(KEY_NONCE, null)
        if (nonce.isNullOrEmpty() || token != nonce) return false
        p.edit().remove(KEY_NONCE).apply()
        return true
    }

    /** Counts a completed verification; true (and the count reset) once the required number is reached. */
    fun recordAttemptAndCheck(ctx: Context): Boolean {
        val p = prefs(ctx)
        val attempts = p.getInt(KEY_ATTEMPTS, 0) + 1
        val passed = attempts >= RemoteConfig.current(ctx).verify.requiredAttempts
        p.edit().putInt(KEY_ATTEMPTS, if (passed) 0 else attempts).apply()
        return passed
    }

    fun setVerified(ctx: Context) {
        prefs(ctx).edit().putLong(KEY_VERIFIED_AT, System.currentTimeMillis()).apply()
    }
}
