/*
 * Robolectric tests for WaveAds. A JSON ad config sets how often, how many times a day and for
 * whom ads may open, and onPlayerStart and onPlayerExit return whether one opened. Each test runs
 * as an online touchscreen device unless it changes that, takes the started intent from the
 * account screen and drives the ad activity it names. It then checks the step names the app posted
 * to the test server's /v1/ad endpoint. The partner SDK tests serve the SDK's app config first and
 * wait until its interstitial is ready.
 */
package com.elvarex.cloudstream3

import android.app.Activity
import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elvarex.cloudstream3.ui.account.AccountSelectActivity
import com.mbridge.msdk.activity.MBCommonActivity
import com.mibetro.ads.MibeTroAds
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AdsTest : AppTest() {
    /**
     * Verification is off here. The ad values are a 3-minute gap, at most 2 a day, a 3-second skip
     * delay and a 24-hour new-user window, and before_play opens the js code ad every second play.
     * The %s slot inserts extra keys into the ads object, and tests also change numbers by string
     * replacement.
     */
    private val adConfig = """{"verify": {"enabled": false}, "ads": {"enabled": true, "min_gap_minutes": 3, "max_per_day": 2,
        "skip_seconds": 3, "new_user_hours": 24, "title": "Sponsored", "button_text": "Skip ad", "base_url": "https://ads.example/",
        "codes": [{"id": "c1", "enabled": true, "html": "<p>Ad</p>"}], "before_play": {"enabled": true, "every": 2, "network": "js"}
        %s}}"""
    /**
     * Fills the %s slot and starts with a comma so it follows before_play. It lets the partner
     * interstitial show on every player exit, up to 3 a day.
     */
    private val mibetro = """, "mibetro_enabled": true, "mibetro_every": 1, "mibetro_max_per_day": 3,
        "player_exit": {"enabled": true, "every": 1, "network": "mibetro"}"""

    @Before
    fun phoneOnline() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        online(true)
    }

    /**
     * Sets the active network's capabilities with or without INTERNET. With false, the
     * capabilities are left empty.
     */
    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun main() = Robolectric.buildActivity(AccountSelectActivity::class.java).setup().get()

    private fun Activity.next() = shadowOf(this).nextStartedActivity

    /**
     * The s field of every report posted to /v1/ad, in the order the server received them.
     */
    private fun steps() = server.received("/v1/ad").map { it.getString("s") }

    /**
     * Serves the partner's app config with one default placement. The partner tests wait for
     * isInterstitialReady after this.
     */
    private fun adServed() = server.serve("/v1/apps/wavestream.json",
        """{"partner_app_id": "1", "partner_app_key": "k", "placements": {"default": {"placement_id": "p", "unit_id": "u"}}}""".toByteArray())

    @Test
    fun everySecondPlayOpensTheCodeAdWhichClosesAfterTheSkipTime() {
        storeConfig(adConfig.format(""))
        val screen = main()
        assertFalse(WaveAds.onPlayerStart(screen))
        assertTrue(WaveAds.onPlayerStart(screen))
        val open = screen.next()
        assertEquals(WaveAdActivity::class.java.name, open.component!!.className)

        val ad = Robolectric.buildActivity(WaveAdActivity::class.java, open).setup().get()
        val web = ad.findWebView()
        assertEquals("https://ads.example/", shadowOf(web).lastLoadDataWithBaseURL.baseUrl)
        // The skip button shows the seconds left and ignores clicks while they run. After 3.1 s it
        // reads just Skip ad, and a click closes the ad.
        val close = ad.findViewWithText("Skip ad (3)")
        close.performClick()
        assertFalse(ad.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        assertEquals("Skip ad", (close as TextView).text.toString())
        close.performClick()
        assertTrue(ad.isFinishing)
        // The steps must arrive as open, show, close. The first report's b field must equal the
        // break_id the intent carried.
        until { steps() == listOf("open", "show", "close") }
        assertEquals(open.getStringExtra("break_id"), server.received("/v1/ad")[0].getString("b"))
    }

    @Test
    fun theGatesKeepAdsAwayInTheGapPastTheCapOfflineAndForNewInstalls() {
        // With every set to 1 each play is due, so each check shuts one gate: an ad still open,
        // the 3-minute gap after onAdClosed, then the 2-a-day cap once the gap is 0.
        storeConfig(adConfig.format("").replace("\"every\": 2", "\"every\": 1"))
        val screen = main()
        assertTrue(WaveAds.onPlayerStart(screen))
        assertFalse("one ad at a time", WaveAds.onPlayerStart(screen))
        WaveAds.onAdClosed()
        assertFalse("inside the gap", WaveAds.onPlayerStart(screen))

        storeConfig(adConfig.format("").replace("\"every\": 2", "\"every\": 1").replace("\"min_gap_minutes\": 3", "\"min_gap_minutes\": 0"))
        assertTrue(WaveAds.onPlayerStart(screen))
        WaveAds.onAdClosed()
        assertFalse("past the daily cap", WaveAds.onPlayerStart(screen))

        // Clearing the wavestream_ads preferences lets the next two checks fail only on the gate
        // they name: no internet, then a first install time of now, inside the 24-hour window.
        app.getSharedPreferences("wavestream_ads", 0).edit().clear().commit()
        online(false)
        assertFalse("offline", WaveAds.onPlayerStart(screen))
        online(true)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis()
        assertFalse("new install", WaveAds.onPlayerStart(screen))
        // Both refusals are reported, as skip_offline and skip_new.
        until { steps().containsAll(listOf("skip_offline", "skip_new")) }
    }

    @Test
    fun theMibetroInterstitialShowsWhenDueAndReportsItsSteps() {
        adServed()
        storeConfig(adConfig.format(mibetro))
        val screen = main()
        until { MibeTroAds.isInterstitialReady() }
        // On player exit the SDK's own activity opens. The test clicks the ad and then its close.
        assertTrue(WaveAds.onPlayerExit(screen))
        val open = screen.next()
        assertEquals(MBCommonActivity::class.java.name, open.component!!.className)
        val controller = Robolectric.buildActivity(MBCommonActivity::class.java, open).setup()
        controller.get().findViewWithText("Ad").performClick()
        controller.get().findViewWithText("Close").performClick()
        // Tearing the activity down completes the close. The steps must be exactly sdk, sdk_shown,
        // sdk_click, sdk_close, and adOpenAt must be back to 0.
        controller.pause().stop().destroy()
        until { steps() == listOf("sdk", "sdk_shown", "sdk_click", "sdk_close") }
        assertEquals("the close frees the gate", 0L, field("adOpenAt"))
    }

    @Test
    fun onATvThePartnersAdClosesItselfAfterTenSeconds() {
        // On a television with phone_only off, the app closes the partner ad itself. The ad is
        // still open at 9 s and finished by 12 s, and that close is reported and resets adOpenAt
        // to 0 just like a user close.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        adServed()
        storeConfig(adConfig.format(mibetro + """, "phone_only": false"""))
        val screen = main()
        until { MibeTroAds.isInterstitialReady() }
        assertTrue(WaveAds.onPlayerExit(screen))
        val ad = Robolectric.buildActivity(MBCommonActivity::class.java, screen.next()).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertFalse(ad.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(ad.isFinishing)
        until { "sdk_close" in steps() }
        assertEquals("the forced close frees the gate", 0L, field("adOpenAt"))
    }

    /**
     * Reads a private field of the WaveAds object by reflection.
     */
    private fun field(name: String) = WaveAds::class.java.getDeclaredField(name).apply { isAccessible = true }.get(WaveAds)

    /**
     * Searches the window's views depth-first for the first WebView. The !! fails the test if
     * there is none.
     */
    private fun Activity.findWebView(): android.webkit.WebView {
        fun find(v: View): android.webkit.WebView? = v as? android.webkit.WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(window.decorView)!!
    }

    /**
     * findViewsWithText matches any view whose text contains the string, ignoring case, so the
     * result is narrowed to an exact match. first() throws if there is none.
     */
    private fun Activity.findViewWithText(text: String): View {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.first { (it as TextView).text.toString() == text }
    }
}
