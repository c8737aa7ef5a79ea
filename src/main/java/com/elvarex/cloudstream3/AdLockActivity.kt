/*
 * Gates app launch behind a verification step. onCreate checks, in order, an incoming verify deep
 * link, a remote kill-switch, TV detection and stored verification, and inflates the lock layout
 * only when none of these routes away. The lock panels open a remotely configured game or verify
 * page. A returning deep link hands its token to VerifyPrefs, which must accept it and then pass
 * an attempt check before the user is marked verified. Background daemon threads refresh
 * RemoteConfig and re-run the checks on the UI thread.
 */
package com.elvarex.cloudstream3

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Ad-lock gate shown at launch when the verify step is mandatory.
 *
 * Grants entry via the `wavestream://verified?token=` deep link.
 */
class AdLockActivity : AppCompatActivity() {

    /** False until a non-verified branch inflates panel_normal / panel_error. */
    private var contentReady = false

    companion object {
        const val EXTRA_SHOW_ERROR = "show_error"
        const val DEEP_LINK_SCHEME = "wavestream"
        const val DEEP_LINK_HOST = "verified"
        private const val TV_PIN = "1111"

        /**
         * Treats the device as a TV when UiModeManager reports television mode, or else when the
         * lowercased Build.MODEL contains one of the listed substrings; a null service falls
         * through to the model check.
         */
        fun Context.isTvDevice(): Boolean {
            val manager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            if (manager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
            val model = Build.MODEL.lowercase()
            return model.contains("aft") || model.contains("firestick") ||
                model.contains("fire tv") || model.contains("chromecast")
        }

        /**
         * Both functions take a single Context on the JVM, so the JvmName keeps their signatures
         * from clashing.
         */
        @JvmName("isTvDeviceOf")
        fun isTvDevice(ctx: Context): Boolean = ctx.isTvDevice()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Launched via deep link directly
        if (isVerifyDeepLink(intent)) {
            handleVerified(intent)
            return
        }

        // Seed first-launch if needed
        VerifyPrefs.seedFirstLaunch(this)

        // Kill-switch: block before checking verification
        if (RemoteUi.showBlockIfNeeded(this)) {
            // Refresh the config and recreate once the kill-switch is lifted
            Thread {
                RemoteConfig.refresh(this, true)
                runOnUiThread { if (!isFinishing && !RemoteUi.showBlockIfNeeded(this)) recreate() }
            }.apply { isDaemon = true; start() }
            return
        }

        // TV: auto-verify immediately
        if (isTvDevice()) {
            VerifyPrefs.setVerified(this)
            goToMain()
            return
        }

        // Already verified → go straight to main
        if (VerifyPrefs.isVerified(this)) {
            goToMain()
            return
        }

        // Show the lock screen
        setContentView(R.layout.activity_adlock)
        contentReady = true

        // EXTRA_SHOW_ERROR lets a caller open the screen directly on the error panel.
        if (intent.getBooleanExtra(EXTRA_SHOW_ERROR, false)) {
            showErrorPanel()
        } else {
            showNormalPanel()
        }

        // Refresh the config, then re-check the kill-switch and the stored verification.
        Thread {
            RemoteConfig.refresh(this, true)
            runOnUiThread {
                // The activity may be gone by the time the refresh returns, and the kill-switch is
                // re-checked before a stored verification can send the user to main.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (RemoteUi.showBlockIfNeeded(this)) return@runOnUiThread
                if (VerifyPrefs.isVerified(this)) goToMain()
            }
        }.apply { isDaemon = true; start() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (isVerifyDeepLink(intent)) handleVerified(intent)
    }

    private fun isVerifyDeepLink(i: Intent?): Boolean {
        val data = i?.data ?: return false
        return data.scheme == DEEP_LINK_SCHEME && data.host == DEEP_LINK_HOST
    }

    private fun handleVerified(intent: Intent) {
        // A missing link or query parameter yields an empty token, which is passed to
        // validateAndConsumeToken like any other.
        val token = intent.data?.getQueryParameter("token").orEmpty()
        // A rejected token shows the normal panel, and on a cold deep-link launch the layout is
        // inflated first because the panel lookups need it.
        if (!VerifyPrefs.validateAndConsumeToken(this, token)) {
            if (!contentReady) {
                setContentView(R.layout.activity_adlock)
                contentReady = true
            }
            showNormalPanel()
            return
        }
        // After the token is accepted, recordAttemptAndCheck decides between success, which opens
        // CheerActivity in a cleared task, and the error panel.
        if (VerifyPrefs.recordAttemptAndCheck(this)) {
            VerifyPrefs.setVerified(this)
            startActivity(
                Intent(this, CheerActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
        } else {
            if (!contentReady) {
                setContentView(R.layout.activity_adlock)
                contentReady = true
            }
            showErrorPanel()
        }
    }

    // ── Panels ───────────────────────────────────────────────────────────────

    private fun showNormalPanel() {
        findViewById<View>(R.id.panel_normal).visibility = View.VISIBLE
        findViewById<View>(R.id.panel_error).visibility = View.GONE

        findViewById<TextView>(R.id.btn_verify_now).setOnClickListener {
            openVerifyPage()
        }
    }

    private fun showErrorPanel() {
        findViewById<View>(R.id.panel_normal).visibility = View.GONE
        findViewById<View>(R.id.panel_error).visibility = View.VISIBLE

        // The error code comes from the clock. For example, now=1234567 gives id1 = 1567+1000 =
        // 2567 and id2 = 37+10 = 47, so the code is "ERR_VERIFY_2567_47". id1 always falls in
        // 1000..9999 and id2 in 10..108.
        val now = System.currentTimeMillis()
        val id1 = (now % 9000L + 1000L).toInt()
        val id2 = (now % 99L + 10L).toInt()
        findViewById<TextView>(R.id.error_code).text = "ERR_VERIFY_${id1}_${id2}"

        findViewById<TextView>(R.id.btn_try_again).setOnClickListener {
            openVerifyPage()
        }
    }

    private fun openVerifyPage() {
        val verify = RemoteConfig.current(this).verify

        // Game mode takes precedence — open the game as the verification step.
        if (verify.isGame) {
            val gameUrl = verify.gameUrl!!
            if (WaveBrowserActivity.open(this, gameUrl, "game")) return
            // Fall through to verify page if game failed
        }

        // A fresh nonce is generated and stored on every open and appended as the nonce query
        // parameter.
        val nonce = VerifyPrefs.generateAndStoreNonce(this)
        val target = Uri.parse(verify.url).buildUpon()
            .appendQueryParameter("nonce", nonce)
            .build()
            .toString()
        // Open in-app when configured and possible, otherwise in an external browser.
        if (verify.inApp && WaveBrowserActivity.open(this, target, "page")) return
        // The external browser is used when in-app opening is off or WaveBrowserActivity.open
        // returns false.
        WaveBrowserActivity.openExternal(this, target)
    }

    // ── TV panel ─────────────────────────────────────────────────────────────

    private fun showTvPanel() {
        findViewById<View>(R.id.panel_tv).visibility = View.VISIBLE
        findViewById<View>(R.id.panel_normal).visibility = View.GONE
        findViewById<View>(R.id.panel_error).visibility = View.GONE

        val pinInput = findViewById<EditText>(R.id.tv_pin_input)
        val tvPinError = findViewById<TextView>(R.id.tv_pin_error)
        pinInput.requestFocus()

        findViewById<TextView>(R.id.btn_tv_confirm).setOnClickListener {
            if (pinInput.text.toString() == TV_PIN) {
                VerifyPrefs.setVerified(this)
                goToMain()
            } else {
                tvPinError.visibility = View.VISIBLE
                pinInput.text.clear()
                pinInput.requestFocus()
            }
        }
    }

    // ── Navigation ───────────────────────────────────────────────────────────

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes every activity in this task's affinity instead of revealing earlier screens
        // behind the gate.
        finishAffinity()
    }

    private fun goToMain() {
        // NEW_TASK with CLEAR_TASK starts AccountSelectActivity in a fresh task, so the lock
        // screen is not left on the back stack.
        startActivity(
            Intent(this, com.elvarex.cloudstream3.ui.account.AccountSelectActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
