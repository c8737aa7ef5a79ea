package com.elvarex.cloudstream3

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import com.google.android.material.navigation.NavigationBarView

// Decides the new-style defaults (pure black + white accent) from a remote switch.
// The decision is cached for the lifetime of the process.
object WaveStyle {
    private const val FLAG = "new_style"

    @Volatile
    private var decided: Boolean? = null

    /**
     * A missing flag counts as enabled; once cached, remote changes are ignored until restart.
     */
    fun isEnabled(ctx: Context): Boolean =
        decided ?: RemoteConfig.current(ctx).flag(FLAG, true).also { decided = it }

    // Default theme name, depending on the style switch.
    fun defaultTheme(ctx: Context): String = if (isEnabled(ctx)) "Amoled" else "AmoledLight"

    // Default accent name, depending on the style switch.
    fun defaultAccent(ctx: Context): String = if (isEnabled(ctx)) "White" else "Normal"

    // Styles the navigation bar: white checked icon + label, grey (#7D7D7D) otherwise,
    // no active indicator, labels always shown, pure-black background.
    fun styleNav(nav: NavigationBarView) {
        // When disabled, the bar keeps whatever styling it already has.
        if (!isEnabled(nav.context)) return
        // Checked state comes first because the first matching state set wins, and the empty set
        // matches everything.
        val list = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Color.WHITE, Color.rgb(0x7D, 0x7D, 0x7D))
        )
        nav.setItemIconTintList(list)
        nav.setItemTextColor(list)
        nav.isItemActiveIndicatorEnabled = false
        nav.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        nav.setBackgroundColor(Color.BLACK)
    }
}
