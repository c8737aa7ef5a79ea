package com.elvarex.cloudstream3

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** Screens that the remote config puts in front of the app. */
object RemoteUi {
    private var block: OwnedDialog? = null

    /**
     * Shows the kill-switch block while the config asks for it; it can't be dismissed. Returns
     * whether the app is blocked, and takes down a block it showed once it is lifted.
     */
    fun showBlockIfNeeded(activity: Activity): Boolean {
        val cfg = RemoteConfig.current(activity)
        if (!cfg.block.enabled && !cfg.isThisVersionBlocked) {
            block?.dismiss()
            block = null
            return false
        }
        if (block?.isLiveFor(activity) == true) return true
        block?.dismiss()
        val b = cfg.block
        val dialog = AlertDialog.Builder(activity, R.style.AlertDialogCustom)
            .setTitle(b.title)
            .setMessage(b.message.ifBlank { null })
            .setCancelable(false)
            .apply { if (b.buttonUrl != null) setPositiveButton(b.buttonText, null) }
            .create()
        dialog.setOnShowListener {
            // Set here so the button opens the link without closing the block.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                WaveBrowserActivity.openExternal(activity, b.buttonUrl!!)
            }
        }
        dialog.show()
        block = OwnedDialog(dialog, activity)
        return true
    }
}
