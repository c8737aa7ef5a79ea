package com.elvarex.cloudstream3

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import java.lang.ref.WeakReference

/**
 * Remembers which Activity opened a dialog, so it can be checked whether the popup belongs to a
 * given screen.
 */
class OwnedDialog(private val dialog: AlertDialog, activity: Activity) {
    /**
     * Held weakly so a tracked dialog does not keep a closed activity in memory.
     */
    private val owner = WeakReference(activity)

    /** True when the dialog was opened by [activity], that activity is still alive and the dialog is showing. */
    fun isLiveFor(activity: Activity): Boolean =
        owner.get() === activity &&
        !activity.isFinishing &&
        !activity.isDestroyed &&
        dialog.isShowing

    /**
     * Any failure from dismissing is ignored, so callers need no state check first.
     */
    fun dismiss() {
        try {
            dialog.dismiss()
        } catch (t: Throwable) {
        }
    }
}
