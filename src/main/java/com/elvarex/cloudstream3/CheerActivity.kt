/*
 * Plays a one-time animated welcome screen and then hands off to account selection. The icon pops
 * in first, then the heading, subtitle and start button fade in one after another, and both the
 * button and the back key lead to the same exit.
 */
package com.elvarex.cloudstream3

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elvarex.cloudstream3.ui.account.AccountSelectActivity

class CheerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cheer)

        val iconWrap  = findViewById<View>(R.id.cheer_icon_wrap)
        val heading   = findViewById<TextView>(R.id.cheer_heading)
        val sub       = findViewById<TextView>(R.id.cheer_sub)
        val startBtn  = findViewById<TextView>(R.id.btn_start_watching)

        // Pre-hide for staggered entrance
        iconWrap.scaleX = 0f; iconWrap.scaleY = 0f
        // Every view starts hidden because the animate() calls below only set end values, so they
        // need these zero starting points to animate from.
        heading.alpha   = 0f
        sub.alpha       = 0f
        startBtn.alpha  = 0f

        // Stagger: pop the icon in first, then text fades up after it
        iconWrap.animate().scaleX(1f).scaleY(1f)
            .setDuration(450).setStartDelay(150)
            .setInterpolator(OvershootInterpolator(1.6f))
            .start()
        // The translationYBy offset is relative, so the heading rises 14 pixels from its laid-out
        // position while it fades in.
        heading.animate().alpha(1f).translationYBy(-14f)
            .setDuration(380).setStartDelay(480).start()
        sub.animate().alpha(1f).translationYBy(-10f)
            .setDuration(340).setStartDelay(660).start()
        startBtn.animate().alpha(1f)
            .setDuration(300).setStartDelay(860).start()

        startBtn.setOnClickListener { goToMain() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = goToMain()

    private fun goToMain() {
        // Using CLEAR_TASK together with NEW_TASK empties the whole task, so back from account
        // selection cannot return here.
        startActivity(
            Intent(this, AccountSelectActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }
}
