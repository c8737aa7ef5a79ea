/*
 * Boots the application process: it keeps a static context, runs startup steps in onCreate, and
 * counts started activities to tell when the app enters or leaves the foreground. The context is
 * first set from attachBaseContext and then replaced by the application context, so the companion
 * key helpers work early and quietly do nothing while it is still null. A separate function wipes
 * the cache when the stored build number differs from this build.
 */
package com.elvarex.cloudstream3

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.work.Configuration
import com.elvarex.cloudstream3.utils.DataStore
import com.elvarex.cloudstream3.utils.DataStore.removeKeys
import com.elvarex.cloudstream3.utils.DataStore.setKey

/** The app's start: holds the app context and sets the background parts going. */
class WaveStreamApp : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Set here so the companion helpers can store keys even before onCreate runs.
        context = base
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        clearCacheOnVersionChange(this)
        WaveDefaults.apply(this)
        WaveNotifyWorker.schedule(this)
        PluginPopupGuard.selfCheck()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            private var started = 0
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is FragmentActivity) PluginPopupGuard.watchFragments(activity)
            }
            override fun onActivityStarted(activity: Activity) {
                // Counts up on each start: only the 0 to 1 step reports foreground, so moving
                // between two activities (start 1 to 2, stop 2 to 1) reports nothing.
                if (started++ == 0) WaveStats.onForeground(activity)
            }
            override fun onActivityStopped(activity: Activity) {
                // Only the last stop, bringing the count back to 0, reports background.
                if (--started == 0) WaveStats.onBackground()
            }
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        var context: Context? = null
            private set

        fun <T> setKey(path: String, value: T) {
            context?.setKey(path, value)
        }

        /**
         * Builds the combined key from folder and path, then uses the single-key overload.
         */
        fun <T> setKey(folder: String, path: String, value: T) =
            setKey(DataStore.getFolderName(folder, path), value)

        /**
         * Returns null, not a count, while no context is set.
         */
        fun removeKeys(folder: String): Int? = context?.removeKeys(folder)
    }
}

// Wipes the cache directory once whenever the stored build version differs from this build.
fun clearCacheOnVersionChange(context: Context) {
    val prefs = context.getSharedPreferences("wavestream_build_guard", Context.MODE_PRIVATE)
    // A missing entry reads as -1, so a fresh install does not match and its cache is wiped on
    // first launch.
    if (prefs.getInt("version_code", -1) == BuildConfig.VERSION_CODE) return
    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    // commit writes synchronously, so the new version is stored before startup continues.
    prefs.edit().putInt("version_code", BuildConfig.VERSION_CODE).commit()
}
