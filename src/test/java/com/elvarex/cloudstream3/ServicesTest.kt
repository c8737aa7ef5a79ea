/*
 * Robolectric tests of the app's remote services, run against the server that AppTest holds: the
 * update offer with its download, hash check and install, snoozed and forced offers, the
 * announcement worker, remote setting defaults, usage events, the per-version cache wipe, failure
 * reports, config refresh and config parsing. Each test stores the config it needs through
 * storeConfig, which also resets process state, and then starts an activity or calls the service
 * directly. Work on other threads is awaited with until.
 */
package com.elvarex.cloudstream3

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.elvarex.cloudstream3.ui.account.AccountSelectActivity
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServicesTest : AppTest() {
    /**
     * Repeatable content: byte i is i mod 251, so the digest below is the same on every run.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * Lowercase hex SHA-256 of the whole apk, which the downloaded file must match before install.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    /**
     * Offers version code 90, name 1.1. extra goes in after the changelog inside the update
     * object, so it must begin with a comma.
     */
    private fun updateConfig(hash: String = sha, extra: String = "") = storeConfig("""{"verify": {"enabled": false},
        "update": {"version_code": 90, "version_name": "1.1", "apk_url": "${RemoteConfig.APK_URL_PREFIX}wavestream-90.apk",
        "sha256": "$hash", "size": ${apk.size}, "changelog": "Faster" $extra}}""")

    /**
     * Launching this screen runs the update check that shows the offer dialog.
     */
    private fun main() = Robolectric.buildActivity(AccountSelectActivity::class.java).setup().get()

    private fun offer() = (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it.isShowing }

    @Test
    fun theUpdateDownloadsResumesChecksAndHandsTheFileToTheInstaller() {
        server.serve("/apk/wavestream-90.apk", apk)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updateConfig()
        // Leaves the first 100,000 of 300,000 bytes as an unfinished download.
        File(app.cacheDir, "updates").apply { mkdirs() }.resolve("wavestream-90.apk.part").writeBytes(apk.copyOf(100_000))
        main()
        val dialog = offer()!!
        assertTrue(dialog.findViewById<android.widget.TextView>(R.id.alertTitle)!!.text.contains("1.0.20 → 1.1"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The download and hash check run off the main thread, and the installer is started once
        // they finish.
        until { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("content://com.wavestream.app.provider/updates/wavestream-90.apk", install.dataString)
        // There is one request, resuming at byte 100000. The remaining 200,000 bytes plus the kept
        // 100,000 must match the digest for the install to start.
        assertEquals(listOf("bytes=100000-"), server.ranges)
    }

    @Test
    fun aWrongHashFailsAndOffersTheUpdateAgain() {
        server.serve("/apk/wavestream-90.apk", apk)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updateConfig(hash = "0".repeat(64))
        main()
        val first = offer()!!
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
        // A new offer dialog, a different object from the first, lets the user try again.
        until { offer()?.takeIf { it !== first }?.findViewById<android.widget.TextView>(R.id.alertTitle) != null }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun laterSnoozesTheVersionWhileRolloutAndForcedOffersFollowTheirRules() {
        updateConfig()
        val screen = main()
        // The negative button snoozes this version.
        offer()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // An automatic check now returns false for the snoozed version 90.
        assertFalse(WaveUpdater.check(screen))
        assertTrue("a manual check ignores the snooze", WaveUpdater.check(screen, manual = true))

        updateConfig(extra = """, "rollout_percent": 0""")
        // With a 0 percent rollout, an automatic check offers nothing.
        assertFalse(WaveUpdater.check(main()))
        // min_version_code 87 is above the running build's code 86, which the parsing test finds
        // blocked. So the offer is forced and shows despite the 0 percent rollout and the snooze.
        updateConfig(extra = """, "rollout_percent": 0, "min_version_code": 87""")
        main()
        val forced = offer()!!
        assertNull(forced.getButton(DialogInterface.BUTTON_NEGATIVE).takeIf { it.visibility == android.view.View.VISIBLE })
        forced.onBackPressed()
        assertTrue(forced.isShowing)
    }

    @Test
    fun theScheduledWorkerPostsAnAnnouncementOnce() {
        // App start has already queued the notify work under this unique name, once.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("wavestream_notify").get().size)
        // Without this permission, newer Android versions show no notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        storeConfig("""{"announcement": {"enabled": true, "notify": true, "id": "a1", "title": "News", "message": "Season 2 is here"}}""")
        val worker = TestListenableWorkerBuilder<WaveNotifyWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Season 2 is here", shadowOf(notifications.allNotifications.single()).contentText)
        notifications.allNotifications.clear()
        app.getSystemService(NotificationManager::class.java).cancelAll()
        runBlocking { TestListenableWorkerBuilder<WaveNotifyWorker>(app).build().doWork() }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun aDefaultsRevisionSetsOnlyUnpersonalizedSettingsOnce() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putBoolean("autoplay", false).commit()
        fun defaults(rev: Int, theme: String) = storeConfig("""{"defaults": {"rev": $rev, "items": [
            {"key": "theme", "type": "string", "value": "$theme"}, {"key": "autoplay", "type": "bool", "value": true},
            {"key": "bad key!", "type": "int", "value": 3}, {"key": "speed", "type": "float", "value": 1}]}}""")
        defaults(1, "Amoled")
        // Defaults take effect on the next start, so each check follows a restart.
        restart()
        assertEquals("Amoled", prefs.getString("theme", null))
        // The user's false wins over the default true.
        assertFalse(prefs.getBoolean("autoplay", true))
        prefs.edit().putString("theme", "Light").commit()
        defaults(2, "Dark")
        restart()
        // Revision 2 does not overwrite the value the user set.
        assertEquals("Light", prefs.getString("theme", null))
        prefs.edit().remove("theme").commit()
        restart()
        // Removing theme does not bring Dark back on the next start.
        assertNull("revision 2 was applied already", prefs.getString("theme", null))
    }

    @Test
    fun openingTheAppSendsOpenThenHeartbeatsAndStartsTheGuards() {
        assertTrue(ShadowLog.getLogsForTag("PluginPopupGuard").any { it.msg == "available=true" })
        Robolectric.buildActivity(CheerActivity::class.java).setup()
        until { server.received("/v1/ev").isNotEmpty() }
        assertEquals("open", server.received("/v1/ev").single().getString("e"))
        // Four minutes of main looper time are enough for one heartbeat, sent as hb.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        until { server.received("/v1/ev").size == 2 }
        assertEquals("hb", server.received("/v1/ev")[1].getString("e"))
    }

    @Test
    fun theStartWipesTheCacheOncePerVersionAndKeepsTheKeyStore() {
        val old = File(app.cacheDir, "old.bin").apply { writeText("x") }
        // A stored code of 85 differs from the running build's, so the next start counts as a new
        // version.
        app.getSharedPreferences("wavestream_build_guard", 0).edit().putInt("version_code", 85).commit()
        restart()
        assertFalse(old.exists())
        old.writeText("y")
        restart()
        // The guard now holds the running code, so a second start keeps the cache.
        assertTrue(old.exists())

        WaveStreamApp.setKey("resume", "a", 10)
        WaveStreamApp.setKey("resume", "b", 20)
        @Suppress("DEPRECATION")
        assertEquals(10, AcraApplication.getKey<Int>("resume", "a"))
        // removeKeys returns how many keys it removed under resume: a and b, so 2.
        assertEquals(2, WaveStreamApp.removeKeys("resume"))
        @Suppress("DEPRECATION")
        assertNull(AcraApplication.getKey<Int>("resume", "a"))
    }

    @Test
    fun failureReportsAreDedupedPerProviderAndCappedPerDay() {
        WaveReport.providerFailed(app, "Alpha", WaveReport.Kind.HOME)
        // The same provider and kind again sends no second report.
        WaveReport.providerFailed(app, "Alpha", WaveReport.Kind.HOME)
        WaveReport.providerFailed(app, "Alpha", WaveReport.Kind.PLAYER)
        // A blank name sends nothing, which leaves 2 reports.
        WaveReport.providerFailed(app, " ", WaveReport.Kind.HOME)
        until { server.received("/v1/report").size == 2 }
        // A stored count of 30 blocks further reports.
        app.getSharedPreferences("wavestream_report", 0).edit().putInt("count", 30).commit()
        WaveReport.providerFailed(app, "Beta", WaveReport.Kind.HOME)
        Thread.sleep(300)
        assertEquals(2, server.received("/v1/report").size)
    }

    @Test
    fun aRefreshAgainstTheStandInIsRefusedAndTheStoredConfigStays() {
        storeConfig("""{"seq": 3, "links": {"website": "https://stored.example/"}}""")
        server.configPayload = """{"seq": 9, "links": {"website": "https://fetched.example/"}}"""
        // The fetched config is refused although its seq of 9 is above the stored 3.
        assertFalse(RemoteConfig.refresh(app, true))
        server.serve("/v1/config", """{"v": 2, "payload": "e30=", "sig": "AA=="}""".toByteArray())
        assertFalse(RemoteConfig.refresh(app, true))
        server.serve("/v1/config", "{}".toByteArray())
        assertFalse(RemoteConfig.refresh(app, true))
        assertEquals("https://stored.example/", RemoteConfig.current(app).websiteUrl)
    }

    @Test
    fun parsingClampsNumbersAndFallsBackOnBadValues() {
        storeConfig("""{"ads": {"max_per_day": 9999, "skip_seconds": -4, "min_gap_minutes": 0.5, "base_url": "http://plain.example",
              "codes": [{"html": "<b>x</b>"}, {"enabled": true, "html": "  "}, {"enabled": true, "html": "<i>y</i>"}],
              "before_play": {"enabled": true, "every": 0, "network": "other"}},
            "verify": {"required_attempts": 9, "valid_hours": 0, "url": "https://v.example/"},
            "update": {"version_code": 99, "apk_url": "https://elsewhere.example/x.apk", "sha256": "${sha.uppercase()}"},
            "blocked_versions": [86, 0, "x"], "content_filter": {"row_keywords": [" Adult ", "adult", "x"]}}""")
        val c = RemoteConfig.current(app)
        // 9999 is capped at 500, and -4 is raised to 0.
        assertEquals(500, c.ads.maxPerDay)
        assertEquals(0, c.ads.skipSeconds)
        // 0.5 minutes × 60,000 ms = 30,000 ms.
        assertEquals(30_000L, c.ads.minGapMs)
        // A plain http base URL falls back to the default.
        assertEquals("https://streamhub.example/", c.ads.baseUrl)
        // The first code lacks enabled and the second has blank html, so only the third stays, as
        // ad2 after its index 2.
        assertEquals(listOf("ad2"), c.ads.codes.map { it.id })
        // every 0 becomes 1, and the unknown network falls back to js.
        assertEquals(RemoteConfig.AdPlacement(true, 1, "js"), c.ads.beforePlay)
        // 9 attempts are cut to 5, and 0 valid hours become 15 minutes.
        assertEquals(5, c.verify.requiredAttempts)
        assertEquals(15 * 60_000L, c.verify.validMs)
        assertEquals(sha, c.update.sha256)
        // An apk URL outside RemoteConfig.APK_URL_PREFIX is dropped.
        assertNull(c.update.apkUrl)
        assertTrue(c.isThisVersionBlocked)
        assertEquals(setOf(86), c.blockedVersions)
        // Keywords are trimmed, lowercased and merged, and the one-letter x is dropped.
        assertEquals(listOf("adult"), c.contentFilter.rowKeywords)
    }
}
