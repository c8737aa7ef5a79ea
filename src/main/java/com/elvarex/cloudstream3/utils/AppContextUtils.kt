package com.elvarex.cloudstream3.utils

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.elvarex.cloudstream3.WaveUpdaterApiHelper

object AppContextUtils {
    /** Creates (or updates) a notification channel; channels exist from API 26 on. */
    fun createNotificationChannel(context: Context, channelId: String, channelName: String, channelDescription: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = WaveUpdaterApiHelper.createNotificationChannel(
            channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = channelDescription }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
