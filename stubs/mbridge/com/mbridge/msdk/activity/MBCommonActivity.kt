// Stand-in for the partner ad SDK (com.mbridge.msdk), which can't be had here: named in README.md.
package com.mbridge.msdk.activity

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.mbridge.msdk.out.strategy.base.NonBidAdHandler

/** The placeholder ad screen: the ad (a tap counts as a click) and a close button. */
class MBCommonActivity : Activity() {
    companion object {
        internal var pending: NonBidAdHandler? = null
    }

    private var adHandler: NonBidAdHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adHandler = pending.also { pending = null }
        // Shows a fixed "Ad" text in place of any loaded ad content, which the SDK's own activity
        // renders.
        val ad = TextView(this).apply {
            text = "Ad"
            textSize = 40f
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.rgb(0xFF, 0xC1, 0x07))
            setOnClickListener { adHandler?.onClicked() }
        }
        val close = TextView(this).apply {
            text = "Close"
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setPadding(0, 24, 0, 24)
            setOnClickListener { finish() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ad, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(close, LinearLayout.LayoutParams(-1, -2))
        })
        adHandler?.onShown()
    }

    override fun onDestroy() {
        adHandler?.onClosed()
        adHandler = null
        super.onDestroy()
    }
}
