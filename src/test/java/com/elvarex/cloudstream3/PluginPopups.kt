package com.elvarex.cloudstream3

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * Code as an extension would bring it. [ScreenTest] loads it under another name, one that the
 * app's own class loader can't load, as it can't load an extension's classes.
 */
class PluginPopups : DialogFragment() {
    fun popup(activity: Activity): TextView {
        val view = TextView(activity)
        val windows = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windows.addView(view, WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION))
        return view
    }
}
