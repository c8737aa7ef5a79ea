package com.elvarex.cloudstream3

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * Adult-content filter.
 *
 * Drops adult (NSFW / ULLU, Kooku, PrimePlay…) rows and titles, driven by the
 * [RemoteConfig.ContentFilter] keyword lists.
 *
 *  - Home page: [filter] strips whole rows whose name matches a row keyword,
 *    and drops any NSFW / title-matched items out of the remaining rows.
 *  - Search:    [filter] drops any result whose TvType is NSFW or whose title
 *    matches a title keyword.
 */
object AdultFilter {

    /**
     * Stored user choice; once set it overrides the remote default in isEnabled.
     */
    const val PREF_KEY = "wave_hide_adult"

    /** Hard-coded fallbacks, used if the remote config ships empty lists. */
    private val DEFAULT_ROW_KEYWORDS = listOf(
        "18+", "18 plus", "adult", "xxx", "porn", "erotic", "nsfw", "uncut",
        "hentai", "hot web series", "hot series", "hot movies", "hot short film",
        // regional OTT networks
        "unrated", "ullu", "kooku", "primeplay", "prime play",
        "hunters app", "rabbit movies", "atrangii", "besharams", "hotshots",
        "fliz", "nuefliks", "neonx", "moodx", "hotx", "bindastimes", "cineprime",
        "mojflix", "yessma", "triflicks", "huntcinema", "boomex", "voovi",
        "feneo", "wow originals", "dreams films", "nightshow", "jalva",
        "hitprime", "navarasa", "showhit"
    )
    private val DEFAULT_TITLE_KEYWORDS = listOf(
        "18+", "xxx", "porn", "erotic", "nsfw", "hentai", "ullu", "kooku",
        "primeplay", "atrangii", "besharams", "hotshots", "nuefliks", "neonx",
        "moodx", "hotx", "bindastimes", "cineprime", "mojflix", "yessma",
        "triflicks", "huntcinema", "boomex", "voovi", "feneo", "rabbit movies",
        "wow originals", "dreams films", "hitprime"
    )

    // Compiled, boundary-aware matchers. Rebuilt only when the keyword list in
    // the current remote config actually changes. Without a regex, short
    // keywords like "18+" or "xxx" would match as substrings of unrelated names
    // and silently delete legitimate titles from the UI.
    @Volatile private var rowMatcher = Matcher(DEFAULT_ROW_KEYWORDS)
    @Volatile private var titleMatcher = Matcher(DEFAULT_TITLE_KEYWORDS)

    private class Matcher(val source: List<String>) {
        // Match only when the keyword isn't flanked by letters/digits, so "18+"
        // matches "ULLU 18+" / "18+ Hot Movie" but never "2018+".
        // Each keyword is regex-escaped first.
        private val regex: Regex? = if (source.isEmpty()) null else
            Regex(
                source.joinToString("|", prefix = "(?<![a-z0-9])(?:", postfix = ")(?![a-z0-9])") {
                    // The joined pattern has no ignore-case flag and only the input is lowercased,
                    // so keywords must be lowercase to ever match.
                    Regex.escape(it)
                }
            )

        fun matches(text: String?): Boolean {
            // An empty list builds no regex and matches nothing. refreshMatchers never passes one,
            // because it falls back to the defaults.
            val re = regex ?: return false
            return text != null && re.containsMatchIn(text.lowercase())
        }
    }

    private fun refreshMatchers(cfg: RemoteConfig.ContentFilter) {
        val rows = cfg.rowKeywords.ifEmpty { DEFAULT_ROW_KEYWORDS }
        val titles = cfg.titleKeywords.ifEmpty { DEFAULT_TITLE_KEYWORDS }
        // List equality compares contents, so an unchanged config keeps the compiled regex. Each
        // swap is one volatile write, so readers see the whole old or the whole new matcher.
        if (rowMatcher.source != rows) rowMatcher = Matcher(rows)
        if (titleMatcher.source != titles) titleMatcher = Matcher(titles)
    }

    fun isEnabled(ctx: Context?): Boolean {
        // With no context the filter counts as on, so hiding is the default.
        if (ctx == null) return true
        val cfg = RemoteConfig.current(ctx).contentFilter
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // A stored preference wins even if the remote config changes later. Otherwise the remote
        // default applies.
        return if (prefs.contains(PREF_KEY)) prefs.getBoolean(PREF_KEY, true)
        else cfg.defaultHideAdult
    }

    /** Returns the active context only when filtering should apply, else null,
     *  so all callers degrade to a pass-through (no row hiding, no title/NSFW
     *  dropping). */
    private fun activeContext(): Context? {
        val ctx = WaveStreamApp.context ?: return null
        if (!isEnabled(ctx)) return null
        refreshMatchers(RemoteConfig.current(ctx).contentFilter)
        return ctx
    }

    /** True if a home-page row should be removed entirely. */
    fun hideRow(name: String?): Boolean {
        // This call also re-reads the config and refreshes the matchers, so every check uses the
        // current keywords.
        activeContext() ?: return false
        return rowMatcher.matches(name)
    }

    /** Removes adult titles from a list of search results. */
    fun filter(items: List<SearchResponse>): List<SearchResponse> {
        activeContext() ?: return items
        // NSFW items are dropped whatever their title. Null names never match.
        return items.filter { it.type != TvType.NSFW && !titleMatcher.matches(it.name) }
    }

    /** Removes adult titles from a paged [SearchResponseList]. */
    fun filter(list: SearchResponseList): SearchResponseList {
        activeContext() ?: return list
        val kept = filter(list.items)
        // Returns the same instance when nothing was dropped, so no new list is built.
        return if (kept.size == list.items.size) list
        else newSearchResponseList(kept, list.hasNext)
    }

    /** Removes adult rows + adult/titled items from the home page. */
    fun filter(page: HomePageResponse?): HomePageResponse? {
        page ?: return null
        activeContext() ?: return page
        val kept = page.items
            .filterNot { rowMatcher.matches(it.name) }
            .map { HomePageList(it.name, filter(it.list), it.isHorizontalImages) }
        // A row whose items were all dropped stays as an empty row. Only row-name matches remove a
        // row.
        return newHomePageResponse(kept, page.hasNext)
    }
}
