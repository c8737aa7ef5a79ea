package com.elvarex.cloudstream3

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * In-app browser for the verify page. In mode "game" it runs the verify mini-game and records
 * the verification itself once the game's rules are met.
 */
class WaveBrowserActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "WaveBrowser"
        private const val EXTRA_URL = "url"
        private const val EXTRA_MODE = "mode"
        private const val MODE_GAME = "game"

        /** The name the game page reports its result through: `WaveGame.onResult(score)`. */
        const val GAME_INTERFACE = "WaveGame"

        /** Opens an https [url] in the in-app browser; false when it can't. */
        fun open(ctx: Context, url: String, mode: String): Boolean {
            if (!url.startsWith("https://")) return false
            return try {
                ctx.startActivity(
                    Intent(ctx, WaveBrowserActivity::class.java)
                        .putExtra(EXTRA_URL, url)
                        .putExtra(EXTRA_MODE, mode)
                )
                true
            } catch (e: Exception) {
                Log.w(TAG, "in-app browser failed", e)
                false
            }
        }

        /** Hands [url] to the system browser. */
        fun openExternal(ctx: Context, url: String) {
            runCatching {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { Log.w(TAG, "no browser for $url", it) }
        }
    }

    private var startedAt = 0L
    private var taps = 0
    private var score: Int? = null
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL) ?: return finish()
        val web = WebView(this)
        setContentView(web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                if (uri.scheme == "https") return false
                // The verified deep link goes to the system, which hands it to AdLockActivity.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                if (uri.scheme == AdLockActivity.DEEP_LINK_SCHEME) finish()
                return true
            }
        }
        if (intent.getStringExtra(EXTRA_MODE) == MODE_GAME) startGame(web)
        web.loadUrl(url)
    }

    @SuppressLint("ClickableViewAccessibility", "JavascriptInterface")
    private fun startGame(web: WebView) {
        startedAt = SystemClock.uptimeMillis()
        web.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                taps++
                checkGame()
            }
            false
        }
        web.addJavascriptInterface(object {
            @JavascriptInterface
            fun onResult(value: Int) = runOnUiThread {
                score = value
                checkGame()
            }
        }, GAME_INTERFACE)
        web.postDelayed({ checkGame() }, RemoteConfig.current(this).verify.gameSeconds * 1000L)
    }

    /** Records the verification once the game ran long enough, with enough taps and a good enough result. */
    private fun checkGame() {
        val verify = RemoteConfig.current(this).verify
        if (done || isFinishing) return
        if (SystemClock.uptimeMillis() - startedAt < verify.gameSeconds * 1000L) return
        if (taps < verify.gameMinTaps) return
        val result = score
        if (result == null) {
            if (verify.gameRequireResult) return
        } else if (result < verify.gameMinScore) return
        done = true
        val next = if (VerifyPrefs.recordAttemptAndCheck(this)) {
            VerifyPrefs.setVerified(this)
            Intent(this, CheerActivity::class.java)
        } else {
            Intent(this, AdLockActivity::class.java).putExtra(AdLockActivity.EXTRA_SHOW_ERROR, true)
        }
        startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
