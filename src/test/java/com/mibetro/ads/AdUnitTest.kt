/*
 * Tests FullscreenAdUnit's load, show and close flow, and the checks in MibeTroConfigParser. The
 * factory in unit returns a counting fake and keeps the callbacks the unit registered, so each
 * test plays the partner SDK by calling them. Events records each callback to the app as a short
 * string, and the tests compare that list in order.
 */
package com.mibetro.ads

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdUnitTest {
    private class FakeAd : PartnerAd {
        var loads = 0
        var shows = 0
        override var isReady = false
        override fun load() { loads++ }
        override fun show() { shows++ }
    }

    private class Events : AdUnitEvents {
        val seen = mutableListOf<String>()
        override fun onUnitLoaded(format: MibeTroAdFormat) { seen += "loaded" }
        override fun onUnitFailed(format: MibeTroAdFormat, message: String, reportToApp: Boolean) { seen += "failed:$reportToApp" }
        override fun onUnitShown(format: MibeTroAdFormat) { seen += "shown" }
        override fun onUnitClosed(format: MibeTroAdFormat, completed: Boolean) { seen += "closed:$completed" }
        override fun onUnitCompleted(format: MibeTroAdFormat) { seen += "completed" }
        override fun onUnitClicked(format: MibeTroAdFormat) { seen += "clicked" }
    }

    private val ad = FakeAd()
    private val events = Events()
    private lateinit var partner: PartnerCallbacks
    private val placement = MibeTroConfig.Placement("p", "u")
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * partner is set only when the unit first asks for an ad, so the tests call preload or show
     * before touching it.
     */
    private fun unit(format: MibeTroAdFormat) = FullscreenAdUnit(format, events) { _, _, callbacks -> partner = callbacks; ad }

    @Test
    fun theUnitLoadsOnceShowsWhenReadyAndBacksOffAfterAFailure() {
        val unit = unit(MibeTroAdFormat.INTERSTITIAL)
        unit.preload(activity, placement)
        // A second preload while the first load is pending does not load again.
        unit.preload(activity, placement)
        assertEquals(1, ad.loads)
        // A failed preload is not reported to the app, hence failed:false.
        partner.onLoadFailed("no fill")
        // Right after a failure, the unit waits before trying again.
        unit.preload(activity, placement)
        assertEquals("backing off", 1, ad.loads)
        // Thirty seconds of main looper time end the back-off, so the show below starts a second
        // load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        unit.show(activity, placement)
        assertEquals(2, ad.loads)
        ad.isReady = true
        partner.onLoadSucceeded()
        shadowOf(Looper.getMainLooper()).idle()
        // The show that was asked for before the ad was ready happens once the load succeeds.
        assertEquals(1, ad.shows)
        partner.onShown()
        partner.onVideoCompleted()
        partner.onClosed(null, "onAdClose")
        // The second close callback adds no event, and the one closed event reports true after the
        // completed video.
        partner.onClosed(null, "onAdCloseWithNIReward")
        assertEquals(listOf("failed:false", "loaded", "shown", "completed", "closed:true"), events.seen)
    }

    @Test
    fun aFailedShowIsReportedAndARewardedCloseTrustsCompleteView() {
        val unit = unit(MibeTroAdFormat.REWARDED)
        unit.show(activity, placement)
        // When a requested show can't load, the failure is reported to the app.
        partner.onLoadFailed("no fill")
        partner.onShown()
        partner.onVideoCompleted()
        // For a rewarded ad, the close's first argument decides completion: false here, despite
        // the completed video.
        partner.onClosed(false, "onAdClose")
        assertEquals(listOf("failed:true", "shown", "completed", "closed:false"), events.seen)
    }

    @Test
    fun theAdConfigParserRejectsIncompleteDocuments() {
        val ok = MibeTroConfigParser.parse(
            """{"partner_app_id": "1", "partner_app_key": "k", "placements": {"default": {"placement_id": "p", "unit_id": "u"}}}""")
        assertEquals(placement, ok.defaultPlacement())
        // A missing partner_app_id or unit_id and text that isn't JSON all fail as malformed.
        // Messages are checked by prefix only.
        mapOf(
            """{"partner_app_key": "k", "placements": {}}""" to "malformed config",
            """{"partner_app_id": "1", "partner_app_key": " ", "placements": {}}""" to "partner_app_key is blank",
            """{"partner_app_id": "1", "partner_app_key": "k", "placements": {"other": {"placement_id": "p", "unit_id": "u"}}}""" to "placements.default is required",
            """{"partner_app_id": "1", "partner_app_key": "k", "placements": {"default": {"placement_id": "p"}}}""" to "malformed config",
            "not json" to "malformed config",
        ).forEach { (doc, message) ->
            val error = assertThrows(IllegalArgumentException::class.java) { MibeTroConfigParser.parse(doc) }
            assertTrue(error.message!!.startsWith(message))
        }
    }
}
