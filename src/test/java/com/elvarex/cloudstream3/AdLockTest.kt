/*
 * Robolectric tests for the verification lock. A fresh install shows the lock, and Verify now
 * opens the configured page with a 32-character nonce. A deep link that carries that nonce back
 * marks the install verified and leads to the cheer screen and then the account screen. Each test
 * hands a JSON config to storeConfig, launches AdLockActivity, and reads which panel is visible or
 * which intent was started. Other tests cover required attempts, expiry after valid_hours, the
 * grace window and the ad-user skip, the TV bypass, the blocking dialog, the in-app browser and
 * game modes, and CheerActivity.
 */
package com.elvarex.cloudstream3

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.elvarex.cloudstream3.ui.account.AccountSelectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdLockTest : AppTest() {

    /**
     * Sets a verify block with zero grace minutes, so a fresh install is locked at once. The
     * verify argument is spliced in right after the url value, so callers start it with a comma,
     * for example `, "valid_hours": 1`.
     */
    private fun lockConfig(verify: String = "") =
        storeConfig("""{"verify": {"grace_minutes": 0, "url": "https://verify.example/check" $verify}}""")

    /**
     * Runs the activity through its full setup and returns it, so any redirect it makes on start
     * has already been recorded by the time the test looks.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(AdLockActivity::class.java, intent).setup().get()

    /**
     * Builds the view intent that the verification page hands back: a custom-scheme link carrying
     * the token as a query parameter.
     */
    private fun deepLink(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse("wavestream://verified?token=$token"))

    /**
     * Checks only this view's own visibility flag. A parent's visibility is not considered.
     */
    private fun AdLockActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Clicks the view and returns the next intent this activity started. Callers read the page
     * link or the nonce from it.
     */
    private fun AdLockActivity.tap(id: Int): Intent {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    /**
     * Reads the next started intent from the application's shadow. It is used where the activity
     * that starts it isn't held by the test.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun freshInstallShowsTheLockAndVerifyNowOpensThePageWithANonce() {
        lockConfig()
        val lock = launch()
        assertTrue(lock.shown(R.id.panel_normal))
        assertFalse(lock.shown(R.id.panel_error))
        val page = lock.tap(R.id.btn_verify_now)
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("verify.example", page.data!!.host)
        assertEquals(32, page.data!!.getQueryParameter("nonce")!!.length)
    }

    @Test
    fun theNonceHandedBackOpensCheerAndTheNextStartGoesStraightToMain() {
        lockConfig()
        val lock = launch()
        val nonce = lock.tap(R.id.btn_verify_now).data!!.getQueryParameter("nonce")!!
        val controller = Robolectric.buildActivity(AdLockActivity::class.java).setup()
        // newIntent delivers the link to an activity that is already running. It must start
        // CheerActivity and finish itself.
        controller.newIntent(deepLink(nonce))
        assertEquals(CheerActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(controller.get().isFinishing)

        // Once the install is verified, a plain launch skips the lock and goes straight to the
        // account screen.
        launch()
        assertEquals(AccountSelectActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun aWrongOrReusedTokenShowsTheLockAgain() {
        lockConfig()
        val nonce = launch().tap(R.id.btn_verify_now).data!!.getQueryParameter("nonce")!!
        // A token that differs from the issued nonce leaves the lock's normal panel showing.
        val wrong = launch(deepLink("not-$nonce"))
        assertTrue(wrong.shown(R.id.panel_normal))
        launch(deepLink(nonce))
        assertEquals(CheerActivity::class.java.name, nextStarted()!!.component!!.className)
        // Redeeming the same nonce a second time is rejected. The lock stays open instead of
        // finishing, so a nonce works once only.
        val reused = launch(deepLink(nonce))
        assertTrue(reused.shown(R.id.panel_normal))
        assertFalse(reused.isFinishing)
    }

    @Test
    fun withTwoRequiredAttemptsTheFirstEndsInTheErrorPanel() {
        // With required_attempts set to 2, the first correct token still ends in the error panel.
        // Its code has the form ERR_VERIFY_, then four digits, an underscore, and two or three
        // digits.
        lockConfig(""", "required_attempts": 2""")
        val first = launch(deepLink(launch().tap(R.id.btn_verify_now).data!!.getQueryParameter("nonce")!!))
        assertTrue(first.shown(R.id.panel_error))
        assertTrue(first.findViewById<TextView>(R.id.error_code).text.matches(Regex("ERR_VERIFY_\\d{4}_\\d{2,3}")))
        // Try again issues a fresh nonce. Redeeming it is the second attempt, and it passes.
        val again = first.tap(R.id.btn_try_again).data!!.getQueryParameter("nonce")!!
        launch(deepLink(again))
        assertEquals(CheerActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun aVerificationLastsValidHoursOnly() {
        lockConfig(""", "valid_hours": 1""")
        // setVerified followed by isVerified shows that a stored verification counts at once.
        VerifyPrefs.setVerified(app)
        assertTrue(VerifyPrefs.isVerified(app))
        // Back-dates verified_at by 61 minutes, one past the single valid hour. isVerified must
        // then turn false and the lock must show again. commit() writes synchronously, so the next
        // read sees the change.
        app.getSharedPreferences("wavestream_verify", Context.MODE_PRIVATE).edit()
            .putLong("verified_at", System.currentTimeMillis() - Duration.ofMinutes(61).toMillis()).commit()
        assertFalse(VerifyPrefs.isVerified(app))
        assertTrue(launch().shown(R.id.panel_normal))
    }

    @Test
    fun theGraceAfterFirstLaunchTheSwitchAndAdUsersSkipTheLock() {
        // The four configs are checked in order. First, a 5-minute grace after seedFirstLaunch
        // passes. Next, verification disabled passes. Then ads on for all devices with
        // skip_for_ad_users passes. Last, the same ad config with rollout_percent 0 fails, because
        // the ad-user skip no longer applies.
        storeConfig("""{"verify": {"grace_minutes": 5}}""")
        VerifyPrefs.seedFirstLaunch(app)
        assertTrue(VerifyPrefs.isVerified(app))
        storeConfig("""{"verify": {"grace_minutes": 0, "enabled": false}}""")
        assertTrue(VerifyPrefs.isVerified(app))
        storeConfig("""{"verify": {"grace_minutes": 0, "skip_for_ad_users": true}, "ads": {"enabled": true, "phone_only": false}}""")
        assertTrue(VerifyPrefs.isVerified(app))
        storeConfig("""{"verify": {"grace_minutes": 0, "skip_for_ad_users": true}, "ads": {"enabled": true, "phone_only": false, "rollout_percent": 0}}""")
        assertFalse(VerifyPrefs.isVerified(app))
    }

    @Test
    fun aTvGoesStraightThrough() {
        lockConfig()
        // Switches the UI mode to television. Even with a locking config, the lock forwards
        // straight to the account screen.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        launch()
        assertEquals(AccountSelectActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun anEnabledBlockShowsInsteadAndCantBeDismissed() {
        // An enabled block dialog shows over the lock and keeps its normal panel from showing. If
        // panel_normal is absent, the elvis operator counts it as not shown.
        storeConfig("""{"verify": {"grace_minutes": 0}, "block": {"enabled": true, "title": "Down for maintenance",
            "message": "Back soon", "button_text": "News", "button_url": "https://t.me/news"}}""")
        val lock = launch()
        val block = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(block.isShowing)
        assertEquals("Down for maintenance", block.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        assertFalse(lock.findViewById<View?>(R.id.panel_normal)?.isShown ?: false)
        // A second showBlockIfNeeded call returns true but stacks no new dialog; the latest dialog
        // is still the same one.
        assertTrue(RemoteUi.showBlockIfNeeded(lock))
        assertEquals(block, ShadowDialog.getLatestDialog())
        // The positive button opens the configured link but leaves the dialog showing. Back does
        // not dismiss it either.
        block.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(block.isShowing)
        assertEquals("https://t.me/news", shadowOf(lock).nextStartedActivity.dataString)
        block.onBackPressed()
        assertTrue(block.isShowing)
    }

    @Test
    fun inAppAndGameModesOpenTheInAppBrowser() {
        // With open_in set to inapp, the page goes to WaveBrowserActivity with the nonce as its
        // first query parameter, instead of an external view intent.
        lockConfig(""", "open_in": "inapp"""")
        val page = launch().tap(R.id.btn_verify_now)
        assertEquals(WaveBrowserActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra("url")!!.startsWith("https://verify.example/check?nonce="))

        // Game mode passes the game URL unchanged, with no nonce appended, together with mode set
        // to game.
        lockConfig(""", "mode": "game", "game_url": "https://games.example/tap"""")
        val game = launch().tap(R.id.btn_verify_now)
        assertEquals("https://games.example/tap", game.getStringExtra("url"))
        assertEquals("game", game.getStringExtra("mode"))
    }

    @Test
    fun theVerifiedLinkInTheInAppPageReachesTheLock() {
        lockConfig()
        // Starts the browser directly in page mode. Its WebView is taken as the first child of the
        // content frame.
        val browser = Robolectric.buildActivity(WaveBrowserActivity::class.java,
            Intent().putExtra("url", "https://verify.example/check").putExtra("mode", "page")).setup().get()
        val web = browser.window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as WebView }
        assertEquals("https://verify.example/check", shadowOf(web).lastLoadedUrl)
        val link = Uri.parse("wavestream://verified?token=abc")
        // The client must claim the custom-scheme link by returning true, forward it as an intent
        // with that exact data, and finish. That is how the token reaches the lock.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(link)))
        assertEquals(link, shadowOf(browser).nextStartedActivity.data)
        assertTrue(browser.isFinishing)
    }

    @Test
    fun theGameRecordsTheVerificationOnlyWhenItsRulesAreMet() {
        // The rules are 10 seconds of play, at least 3 taps, and a minimum score of 50, which a
        // score of 20 fails and 60 passes.
        lockConfig(""", "mode": "game", "game_url": "https://games.example/tap", "game_seconds": 10,
            "game_min_taps": 3, "game_min_score": 50""")
        val browser = Robolectric.buildActivity(WaveBrowserActivity::class.java,
            Intent().putExtra("url", "https://games.example/tap").putExtra("mode", "game")).setup().get()
        val web = (browser.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as WebView
        // Gets the object the activity registered under GAME_INTERFACE and calls its onResult(int)
        // by reflection, as the page's script would, then idles.
        val game = shadowOf(web).getJavascriptInterface(WaveBrowserActivity.GAME_INTERFACE)
        fun report(score: Int) { game.javaClass.getMethod("onResult", Int::class.java).invoke(game, score); idle() }
        // One ACTION_DOWN at (5, 5) counts as one tap.
        fun tap() = web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))

        // Trace: 2 taps and a score of 80 at 0 s fail on time. After 10 s, 2 taps still fail. A
        // score of 20 plus a third tap fails on score. A score of 60 with 3 taps after 10 s
        // passes.
        repeat(2) { tap() }
        report(80)
        assertNull(shadowOf(browser).nextStartedActivity) // too early, too few taps
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNull(shadowOf(browser).nextStartedActivity) // too few taps
        report(20)
        tap()
        assertNull(shadowOf(browser).nextStartedActivity) // score too low
        report(60)
        // On success the browser itself starts CheerActivity and stores the verification, with no
        // deep link back through the lock.
        assertEquals(CheerActivity::class.java.name, shadowOf(browser).nextStartedActivity.component!!.className)
        assertTrue(VerifyPrefs.isVerified(app))
    }

    @Test
    fun cheerOpensMainOnStartWatchingAndOnBack() {
        // Both Start watching and back lead to the account screen. Back goes through the
        // deprecated onBackPressed, hence the suppression.
        val cheer = Robolectric.buildActivity(CheerActivity::class.java).setup().get()
        cheer.findViewById<View>(R.id.btn_start_watching).performClick()
        assertEquals(AccountSelectActivity::class.java.name, shadowOf(cheer).nextStartedActivity.component!!.className)
        @Suppress("DEPRECATION") cheer.onBackPressed()
        assertEquals(AccountSelectActivity::class.java.name, shadowOf(cheer).nextStartedActivity.component!!.className)
    }

    /**
     * A minimal request for the client check, where the URL is what the test varies. The other
     * members are fixed values for a main-frame GET with a gesture.
     */
    private fun request(uri: Uri) = object : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
