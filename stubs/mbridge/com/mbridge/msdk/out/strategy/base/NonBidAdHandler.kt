// Stand-in for the partner ad SDK (com.mbridge.msdk), which can't be had here: named in README.md.
package com.mbridge.msdk.out.strategy.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.mbridge.msdk.activity.MBCommonActivity
import com.mbridge.msdk.out.MBridgeIds

/**
 * A fullscreen ad handler. This stand-in always fills: a load makes a placeholder ad ready, and
 * a show opens it as a plain screen ([MBCommonActivity]) that reports show, click and close.
 */
abstract class NonBidAdHandler(private val context: Context, placementId: String, unitId: String) {
    protected val ids = MBridgeIds(placementId, unitId)
    private val main = Handler(Looper.getMainLooper())
    private var ready = false

    fun isReady(): Boolean = ready

    fun load() {
        main.post {
            ready = true
            onLoaded()
        }
    }

    fun show() {
        if (!ready) {
            main.post { onShowFailed("no ad loaded") }
            return
        }
        ready = false
        MBCommonActivity.pending = this
        val intent = Intent(context, MBCommonActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    internal abstract fun onLoaded()
    internal abstract fun onShowFailed(message: String)
    internal abstract fun onShown()
    internal abstract fun onClicked()
    internal abstract fun onClosed()
}
