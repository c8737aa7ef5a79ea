package com.elvarex.cloudstream3

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Remote defaults. Applied only when the config's defaults revision changed, and
 * only over a setting the user has NOT personalized.
 *
 * Values are only ever written through the type the setting is stored as.
 */
object WaveDefaults {
    private const val PREFS = "wavestream_defaults"
    private const val KEY_REV = "rev"
    private const val APPLIED_PREFIX = "applied_"

    fun apply(ctx: Context) {
        val cfg = RemoteConfig.current(ctx)
        if (cfg.defaults.isEmpty()) return

        val store = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The -1 default means a store that never recorded a revision always applies.
        if (store.getInt(KEY_REV, -1) == cfg.defaultsRev) return  // revision already applied

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val current = prefs.all
        val editor = prefs.edit()
        val appliedEditor = store.edit()

        for (d in cfg.defaults) {
            val cur = current[d.key]
            val last = store.getString(APPLIED_PREFIX + d.key, null)
            // only set if absent, or still holding the value we last applied (i.e.
            // the user has not personalized it). A user-chosen value is left alone.
            if (cur != null && cur.toString() != last) continue
            // On a type mismatch, continue skips the key without recording it as applied.
            when (d.type) {
                // Only when the key still holds the same TYPE it is stored as.
                "string" -> if (cur == null || cur is String) editor.putString(d.key, d.value as String) else continue
                "bool" ->   if (cur == null || cur is Boolean) editor.putBoolean(d.key, d.value as Boolean) else continue
                "int" ->    if (cur == null || cur is Int) editor.putInt(d.key, d.value as Int) else continue
                // Other types are recorded as applied without being written.
                else -> {}
            }
            appliedEditor.putString(APPLIED_PREFIX + d.key, d.value.toString())
        }

        // Record the applied revision.
        appliedEditor.putInt(KEY_REV, cfg.defaultsRev)

        editor.apply()
        appliedEditor.apply()
    }
}
