package com.mibetro.ads

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the MibeTro app ID the host app declares in its AndroidManifest:
 *
 *   <meta-data android:name="com.mibetro.ads.APP_ID" android:value="@string/mibetro_app_id"/>
 *
 * Returns null when the tag is absent, blank, or cannot be read.
 */
object MibeTroManifest {

    const val APP_ID_KEY = "com.mibetro.ads.APP_ID"

    fun readMibeTroAppId(context: Context): String? {
        return try {
            val info = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            // Bundle.getString returns null for a non-string value, so a literal number in the tag
            // yields null.
            info.metaData?.getString(APP_ID_KEY)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Throwable) {
            null
        }
    }
}
