/*
 * Wraps constructors, setters and overloads that exist only on newer Android API levels behind
 * small static functions, each marked with the lowest API it needs through @RequiresApi. Lint then
 * flags any call made without an SDK check, so callers must branch on Build.VERSION.SDK_INT before
 * using them. @JvmStatic makes each one callable from Java as a plain static method. The object
 * holds no state, and the functions can be called in any order.
 */
package com.elvarex.cloudstream3

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.graphics.drawable.Icon
import android.media.AudioFocusRequest
import android.net.nsd.NsdManager.ServiceInfoCallback
import android.os.Build
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.core.widget.ContentLoadingProgressBar
import com.elvarex.cloudstream3.services.DownloadQueueService
import com.elvarex.cloudstream3.services.PackageInstallerService

/**
 * High-API-level Android calls gathered in one place.
 */
object WaveUpdaterApiHelper {

    @JvmStatic
    fun doNothing() = Unit

    @RequiresApi(Build.VERSION_CODES.O)
    @JvmStatic
    fun createNotificationChannel(
        id: String,
        name: CharSequence,
        importance: Int
    ): NotificationChannel {
        // NotificationChannel only exists from API 26, so older devices must skip channel setup
        // entirely.
        return NotificationChannel(id, name, importance)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @JvmStatic
    fun createPictureInPictureParamsBuilder(): PictureInPictureParams.Builder {
        return PictureInPictureParams.Builder()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @JvmStatic
    fun createRemoteAction(
        icon: Icon,
        title: CharSequence,
        contentDescription: CharSequence,
        intent: PendingIntent
    ): RemoteAction {
        return RemoteAction(
            icon,
            title,
            contentDescription,
            intent
        )
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @JvmStatic
    fun createAudioFocusRequestBuilder(durationHint: Int): AudioFocusRequest.Builder {
        return AudioFocusRequest.Builder(durationHint)
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    @JvmStatic
    fun castServiceInfoCallback(obj: Any): ServiceInfoCallback {
        // Unchecked cast that throws ClassCastException for any other object; taking Any keeps the
        // API 34 type out of the caller's signature.
        return obj as ServiceInfoCallback
    }

    @RequiresApi(Build.VERSION_CODES.P)
    @JvmStatic
    fun setLayoutInDisplayCutoutMode(layoutParams: WindowManager.LayoutParams, value: Int) {
        // This field only exists on API 28 and later.
        layoutParams.layoutInDisplayCutoutMode = value
    }

    @RequiresApi(Build.VERSION_CODES.N)
    @JvmStatic
    fun setProgress(bar: ContentLoadingProgressBar, progress: Int, animate: Boolean) {
        // The two-argument setProgress with animation needs API 24, which is why it sits behind
        // the N check.
        bar.setProgress(progress, animate)
    }

    /**
     * The three-argument startForeground that takes a service type needs API 29; as an extension,
     * it calls the service's own method.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    @JvmStatic
    fun DownloadQueueService.startDownloadQueueForeground(
        id: Int,
        notification: Notification,
        foregroundServiceType: Int
    ) = startForeground(id, notification, foregroundServiceType)

    @RequiresApi(Build.VERSION_CODES.Q)
    @JvmStatic
    fun PackageInstallerService.startPackageInstallerForeground(
        id: Int,
        notification: Notification,
        foregroundServiceType: Int
    ) = startForeground(id, notification, foregroundServiceType)
}
