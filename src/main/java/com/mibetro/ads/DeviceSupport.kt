package com.mibetro.ads

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * Runtime device-support check — true when the device looks like a TV (TV UI
 * mode, leanback, Fire TV, or no touchscreen).
 */
internal object DeviceSupport {

    /** System feature declared by Fire TV devices. */
    private const val FEATURE_FIRE_TV = "amazon.hardware.fire_tv"

    /** True when the UI mode is television or any of the feature checks
     * indicates a TV-like device. */
    fun isTv(context: Context): Boolean {
        // The safe cast leaves uiMode null when the service is unavailable, so the feature checks
        // still run.
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        val pm = context.packageManager
        // Any device lacking a touchscreen is treated as a TV, even without leanback or Fire TV
        // features.
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(FEATURE_FIRE_TV) ||
            !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }
}
