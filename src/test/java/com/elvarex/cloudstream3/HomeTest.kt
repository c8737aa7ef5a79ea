/*
 * Robolectric tests for the home screen and what feeds it. FakeProvider stands in for an
 * extension's provider: it returns fixed rows, records detail loads, and can be held back or made
 * to fail. register adds it to APIHolder.allProviders before the account screen opens, and the
 * screen's texts are read after a forced layout pass. The tests cover adult filtering by built-in
 * and configured keywords, cached rows shown before the provider answers, disabled providers and
 * the default fallback, the provider switch dialog, empty and failing providers with their report,
 * the cache file format and expiry, and detail prefetching.
 */
package com.elvarex.cloudstream3

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elvarex.cloudstream3.ui.APIRepository
import com.elvarex.cloudstream3.ui.account.AccountSelectActivity
import com.elvarex.cloudstream3.ui.home.DetailPrefetch
import com.elvarex.cloudstream3.ui.home.HomeDiskCache
import com.elvarex.cloudstream3.utils.DataStoreHelper
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.EnumSet
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A provider as an extension would hand it in. */
class FakeProvider(override val name: String, private val rows: List<Pair<String, List<String>>>) : MainAPI() {
    /**
     * Every URL passed to load, in call order. The list is synchronized because loads may run on
     * threads other than the test's.
     */
    val loads: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * When set, getMainPage suspends until the test completes it. This lets a test see what the
     * screen shows before the provider answers.
     */
    var gate: CompletableDeferred<Unit>? = null
    /**
     * When set, load blocks its thread until the latch is counted down, keeping one load in
     * flight.
     */
    var loadGate: CountDownLatch? = null
    /**
     * Makes getMainPage throw an IOException, after any gate has been awaited.
     */
    var failing = false

    /**
     * Each row becomes a HomePageList of movie results whose URL is a fixed prefix plus the title.
     */
    override suspend fun getMainPage(page: Int): HomePageResponse {
        gate?.await()
        if (failing) throw IOException("offline")
        return newHomePageResponse(rows.map { (row, titles) ->
            HomePageList(row, titles.map { newMovieSearchResponse(it, "https://p.example/$it", TvType.Movie, false) })
        })
    }

    override suspend fun load(url: String): LoadResponse {
        loads += url
        loadGate?.await()
        // Fills only the three members the interface needs, and uses the URL as the name too.
        return object : LoadResponse {
            override val name = url
            override val url = url
            override val apiName = this@FakeProvider.name
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    /**
     * Trending has six titles, one with an adult word in it. The second row's name is one the
     * built-in filter hides, and Classics is neutral.
     */
    private val rows = listOf(
        "Trending" to listOf("Ocean Deep", "Hot XXX Night", "City Lights", "Winter", "Spring", "Summer"),
        "ULLU Originals" to listOf("Any Title"),
        "Classics" to listOf("Old Film"),
    )

    private fun register(p: FakeProvider) = p.also { APIHolder.allProviders += it }

    private fun openMain() = Robolectric.buildActivity(AccountSelectActivity::class.java).setup().get()

    /** Every text the screen shows, its list laid out as the screen would. */
    private fun AccountSelectActivity.texts(): List<String> {
        // Measures and lays out the window at 1080 by 4000, so the list binds its item views
        // before the walk.
        window.decorView.apply { measure(exactly(1080), exactly(4000)); layout(0, 0, 1080, 4000) }
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // Skips GONE and INVISIBLE views together with all their children.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(window.decorView)
        return out
    }

    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)

    /**
     * Passes until a check that some visible text contains the given one.
     */
    private fun AccountSelectActivity.waitFor(text: String) = until { texts().any { text in it } }

    @Test
    fun theMainScreenShowsTheProvidersRowsWithoutAdultOnesAndPrefetchesTheFirst() {
        val p = register(FakeProvider("Wave Movies", rows))
        val main = openMain()
        main.waitFor("Ocean Deep")
        val shown = main.texts()
        assertTrue("Classics" in shown)
        assertFalse(shown.any { "ULLU" in it || "XXX" in it })
        // The first four of each of the first two rows, once each; the detail page then reuses them.
        until { p.loads.size == 5 }
        // Trace: Trending loses Hot XXX Night, leaving Ocean Deep, City Lights, Winter and Spring
        // as its first four. Because the second row is hidden, Classics becomes the second row,
        // giving Old Film. That makes 5 URLs in total.
        assertEquals(listOf("City Lights", "Ocean Deep", "Old Film", "Spring", "Winter").map { "https://p.example/$it" }, p.loads.sorted())
        // Loading a prefetched URL through APIRepository must not call the provider again, so the
        // count stays at 5.
        runBlocking { APIRepository(p).load("https://p.example/Winter") }
        assertEquals(5, p.loads.size)
    }

    @Test
    fun theConfigsContentFilterDecidesWhatIsAdult() {
        // Configured keywords replace the built-in ones. The row and title hidden by default now
        // show, while Classics and Winter are hidden. Lower-case keywords hide mixed-case names,
        // so matching ignores case.
        storeConfig("""{"content_filter": {"row_keywords": ["classics"], "title_keywords": ["winter"]}}""")
        register(FakeProvider("Wave Movies", rows))
        val main = openMain()
        main.waitFor("Ocean Deep")
        val shown = main.texts()
        assertTrue(shown.any { "ULLU Originals" in it } && shown.any { "Hot XXX Night" in it })
        assertFalse(shown.any { "Classics" in it || "Winter" in it })
    }

    @Test
    fun aSecondStartShowsTheCachedRowsBeforeTheProviderAnswers() {
        register(FakeProvider("Wave Movies", rows))
        openMain().waitFor("Ocean Deep")
        // restart() runs between the two screens. The second provider blocks on its gate, so Ocean
        // Deep on the new screen can only come from the cache.
        restart()
        val slow = register(FakeProvider("Wave Movies", listOf("Fresh" to listOf("New One"))).apply { gate = CompletableDeferred() })
        val main = openMain()
        assertTrue(main.texts().any { "Ocean Deep" in it })
        // Once the gate is released, the fresh row's New One must appear.
        slow.gate!!.complete(Unit)
        main.waitFor("New One")
    }

    @Test
    fun aDisabledProviderIsNeitherShownNorHandedOutAndTheHomeFallsBack() {
        // The stored home page names a provider that the config then disables as bad source in
        // lower case. After restart, the home falls back to default_provider.
        DataStoreHelper.setCurrentHomePage("Bad Source")
        storeConfig("""{"extensions": {"disabled": ["bad source"], "default_provider": "Good Source"}}""")
        restart()
        assertEquals("Good Source", DataStoreHelper.getCurrentHomePage())
        register(FakeProvider("Bad Source", listOf("Bad Row" to listOf("Bad Item"))))
        register(FakeProvider("Good Source", listOf("Good Row" to listOf("Good Item"))))
        // The disabled provider is not handed out by name, and the change-provider dialog lists
        // only Good Source.
        assertNull(APIHolder.getApiFromNameNull("Bad Source"))
        val main = openMain()
        main.waitFor("Good Item")
        main.findViewById<View>(R.id.home_change_api).performClick()
        val choose = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("Good Source"), (0 until choose.listView.adapter.count).map { choose.listView.adapter.getItem(it).toString() })
    }

    @Test
    fun theChangeProviderButtonSwitchesTheHome() {
        register(FakeProvider("First", listOf("Row One" to listOf("Item One"))))
        register(FakeProvider("Second", listOf("Row Two" to listOf("Item Two"))))
        val main = openMain()
        main.waitFor("Item One")
        main.findViewById<View>(R.id.home_change_api).performClick()
        val choose = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 1 is Second, the second provider registered.
        choose.listView.performItemClick(null, 1, 1)
        assertEquals("Second", DataStoreHelper.getCurrentHomePage())
        main.waitFor("Item Two")
    }

    @Test
    fun withNoProviderTheScreenSaysSo() {
        // No provider is registered, so the home must show the no-provider string.
        val main = openMain()
        idle()
        assertTrue(main.texts().contains(main.getString(R.string.home_no_provider)))
    }

    @Test
    fun aFailedHomeLoadIsReportedAndShowsTheErrorViews() {
        // Because getMainPage throws, the screen shows a failure text with the provider's name and
        // the reload view. Exactly one report reaches /v1/report, with p set to the provider's
        // name and k set to home.
        register(FakeProvider("Flaky", rows).apply { failing = true })
        val main = openMain()
        main.waitFor("Flaky could not be loaded")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.home_reload_connectionerror).visibility)
        until { server.received("/v1/report").isNotEmpty() }
        val report = server.received("/v1/report").single()
        assertEquals("Flaky", report.getString("p"))
        assertEquals("home", report.getString("k"))
    }

    @Test
    fun adultWordsMatchOnlyAsWholeWords() {
        val api = FakeProvider("P", emptyList())
        fun item(title: String, type: TvType = TvType.Movie) = api.newMovieSearchResponse(title, "u/$title", type, false)
        // Trace: three items survive. Best of 2018+ stays because its 18+ sits inside 2018.
        // Another stays because xxx only starts a longer word, and a single-word title is also
        // kept. The NSFW-typed item drops even though its title is plain.
        val kept = AdultFilter.filter(listOf(item("Best of 2018+"), item("ULLU 18+"), item("xxxtentacion"),
            item("Kooku: Story"), item("Nature", TvType.NSFW), item("Primeplayer")))
        assertEquals(listOf("Best of 2018+", "xxxtentacion", "Primeplayer"), kept.map { it.name })
        // Row names also match on whole words only: Hot Web Series hides and Hotel Stories
        // doesn't. Setting the PREF_KEY preference to false stops hiding.
        assertTrue(AdultFilter.hideRow("Hot Web Series"))
        assertFalse(AdultFilter.hideRow("Hotel Stories"))
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AdultFilter.PREF_KEY, false).commit()
        assertFalse(AdultFilter.hideRow("Hot Web Series"))
    }

    @Test
    fun theDiskCacheKeepsEveryKindAndDropsOldOrForeignFiles() {
        val api = FakeProvider("Cache Source", emptyList())
        val anime = api.newAnimeSearchResponse("Anime", "a", TvType.Anime, false) {
            dubStatus = EnumSet.of(DubStatus.Dubbed); posterUrl = "https://img/a"; posterHeaders = mapOf("Referer" to "r")
            quality = SearchQuality.HD; id = 7
        }
        val live = api.newLiveSearchResponse("Live", "l", TvType.Live, false) { lang = "en" }
        val series = api.newTvSeriesSearchResponse("Series", "s", TvType.AsianDrama, false)
        HomeDiskCache.write(app, api, listOf(HomePageResponse(listOf(HomePageList("Row", listOf(anime, live, series), true)), true)))
        val (row, hasNext) = HomeDiskCache.read(app, api)!!.single()
        assertTrue(hasNext && row.isHorizontalImages)
        fun describe(r: SearchResponse) = listOf(r.javaClass, r.name, r.url, r.apiName, r.type, r.posterUrl, r.posterHeaders,
            r.quality, r.id, (r as? AnimeSearchResponse)?.dubStatus, (r as? LiveSearchResponse)?.lang)
        assertEquals(listOf(anime, live, series).map(::describe), row.list.map(::describe))

        val file = File(app.cacheDir, "home_pages").listFiles()!!.single()
        // A file back-dated 4 days is too old: read returns null and deletes the file.
        file.setLastModified(System.currentTimeMillis() - 4L * 24 * 3600 * 1000)
        assertNull(HomeDiskCache.read(app, api))
        assertFalse(file.exists())

        HomeDiskCache.write(app, api, listOf(HomePageResponse(listOf(HomePageList("Row", listOf(series))))))
        // Changing the stored marker v from 1 to 2 makes read reject the file.
        file.writeText(file.readText().replace("\"v\":1", "\"v\":2"))
        assertNull(HomeDiskCache.read(app, api))
    }

    @Test
    fun anItemIsPrefetchedOnceWhileItsLoadRuns() {
        // load blocks on the latch, so the second prefetch arrives while the first load is still
        // running and must not start another. The 200 ms sleep after release gives a duplicate
        // time to show up.
        val latch = CountDownLatch(1)
        val p = register(FakeProvider("Prefetch Source", emptyList()).apply { loadGate = latch })
        val item = p.newMovieSearchResponse("One", "https://p.example/one", TvType.Movie, false)
        DetailPrefetch.prefetch(app, item)
        until { p.loads.size == 1 }
        DetailPrefetch.prefetch(app, item)
        latch.countDown()
        Thread.sleep(200)
        assertEquals(1, p.loads.size)
    }
}
