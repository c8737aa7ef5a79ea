package com.elvarex.cloudstream3

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Closes popups that an extension opened on its own.
 *
 * It reads the list of open root windows, and removes anything new that was opened while
 * extension code was on the call stack. A class counts as extension code when the app's own
 * class loader cannot load it.
 */
object PluginPopupGuard {
    private const val TAG = "PluginPopupGuard"
    private val main = Handler(Looper.getMainLooper())
    private val knownClasses = ConcurrentHashMap<String, Boolean>()

    /** Turns the guard on or off. */
    @Volatile
    var enabled = true

    /**
     * Null when the hidden class or method cannot be reached; every lookup below then yields null.
     */
    private val global: Any? by lazy {
        runCatching {
            Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        }.getOrNull()
    }

    /**
     * Null means the list is unreadable, and callers then skip the check entirely.
     */
    private fun rootNames(): Set<String>? = runCatching {
        @Suppress("UNCHECKED_CAST")
        (global!!.javaClass.getMethod("getViewRootNames").invoke(global) as Array<String>).toSet()
    }.getOrNull()

    private fun rootView(name: String): View? = runCatching {
        global!!.javaClass.getMethod("getRootView", String::class.java).invoke(global, name) as? View
    }.getOrNull()

    /** Logs whether the list of root windows can be read. */
    fun selfCheck() {
        Log.i(TAG, "available=${rootNames() != null}")
    }

    /** Called whenever some code asks for the window manager. */
    fun onWindowServiceRequested(activity: Activity) {
        // Root windows are read and removed only on the main thread, where they are attached.
        if (!enabled || Looper.myLooper() != Looper.getMainLooper()) return
        if (!calledFromPlugin(activity.classLoader)) return
        // Snapshot taken before the caller adds its window, so the later difference holds only new
        // windows.
        val before = rootNames() ?: return

        // The new window is attached only after this call returns, so the comparison runs later
        // on the main thread.
        main.postAtFrontOfQueue {
            val after = rootNames() ?: return@postAtFrontOfQueue
            // Only names added since the snapshot; windows closed in between are ignored.
            for (name in after - before) {
                val view = rootView(name) ?: continue
                try {
                    activity.windowManager.removeViewImmediate(view)
                    Log.i(TAG, "Removed a popup opened by an extension")
                } catch (t: Throwable) {
                    // The window could not be removed; leave it.
                }
            }
        }
    }

    /** True when any frame of the current call stack belongs to extension code. */
    private fun calledFromPlugin(appLoader: ClassLoader): Boolean =
        Thread.currentThread().stackTrace.any { isPluginClass(it.className, appLoader) }

    /**
     * A class that the app's own class loader cannot load comes from an extension. The answer is
     * cached per class name.
     */
    fun isPluginClass(name: String, appLoader: ClassLoader): Boolean {
        knownClasses[name]?.let { return it }
        // Any load failure, not just class-not-found, counts as extension code.
        val isPlugin = runCatching { appLoader.loadClass(name); false }.getOrElse { true }
        // When two threads race, the first stored answer wins and both return it.
        return knownClasses.putIfAbsent(name, isPlugin) ?: isPlugin
    }

    /** Removes fragments of extension classes as soon as they are attached to [activity]. */
    fun watchFragments(activity: FragmentActivity) {
        // Dialog fragments are dismissed, other fragments are removed with a transaction.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                    if (!enabled || !isPluginClass(f.javaClass.name, activity.classLoader)) return
                    Log.i(TAG, "Removed extension fragment ${f.javaClass.simpleName}")
                    when (f) {
                        is DialogFragment -> {
                            // Cleared first so the fragment no longer shows its dialog as it is
                            // dismissed.
                            f.showsDialog = false
                            f.dismissAllowingStateLoss()
                        }
                        else -> fm.beginTransaction().remove(f).commitAllowingStateLoss()
                    }
                }
            },
            true
        )
    }
}
