package com.elvarex.cloudstream3

import android.content.Context

// Wipes the cache directory once whenever the stored build version differs from this build.
fun clearCacheOnVersionChange(context: Context) {
    val prefs = context.getSharedPreferences("wavestream_build_guard", Context.MODE_PRIVATE)
    val versionCode = 86
    if (prefs.getInt("version_code", -1) == versionCode) return
    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    // Stored only after the wipe, so an interrupted wipe runs again next start.
    prefs.edit().putInt("version_code", versionCode).commit()
}
