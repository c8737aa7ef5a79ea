package com.elvarex.cloudstream3

import java.util.EnumSet

/**
 * A content provider. Providers are extensions that the app is handed at run time (none ship
 * with the app); each one is registered in [APIHolder.allProviders].
 */
abstract class MainAPI {
    abstract val name: String
    open val mainUrl: String = ""

    /** One page of the provider's home, or null when it has none. */
    open suspend fun getMainPage(page: Int): HomePageResponse? = null

    /** The details of one item. */
    open suspend fun load(url: String): LoadResponse? = null

    /** Makes a relative link absolute against [mainUrl]. */
    fun fixUrl(url: String): String = when {
        url.startsWith("http") || url.isEmpty() -> url
        url.startsWith("//") -> "https:$url"
        url.startsWith("/") -> mainUrl.trimEnd('/') + url
        else -> mainUrl.trimEnd('/') + "/" + url
    }
}

/** The details a provider returns for one item. */
interface LoadResponse {
    val name: String
    val url: String
    val apiName: String
}

enum class TvType { Movie, AnimeMovie, TvSeries, Cartoon, Anime, OVA, AsianDrama, Live, Documentary, NSFW }

enum class DubStatus { None, Dubbed, Subbed }

enum class SearchQuality { Cam, SD, HD, FullHD, UHD }

/** One item of a search result or a home row. */
abstract class SearchResponse(
    val name: String,
    val url: String,
    val apiName: String,
    var type: TvType?,
) {
    var posterUrl: String? = null
    var posterHeaders: Map<String, String>? = null
    var quality: SearchQuality? = null
    var id: Int? = null
}

class MovieSearchResponse(name: String, url: String, apiName: String, type: TvType?) :
    SearchResponse(name, url, apiName, type)

class TvSeriesSearchResponse(name: String, url: String, apiName: String, type: TvType?) :
    SearchResponse(name, url, apiName, type)

class AnimeSearchResponse(name: String, url: String, apiName: String, type: TvType?) :
    SearchResponse(name, url, apiName, type) {
    var dubStatus: EnumSet<DubStatus>? = null
}

class LiveSearchResponse(name: String, url: String, apiName: String, type: TvType?) :
    SearchResponse(name, url, apiName, type) {
    var lang: String? = null
}

fun MainAPI.newMovieSearchResponse(
    name: String, url: String, type: TvType? = TvType.Movie, fix: Boolean = true,
    initializer: MovieSearchResponse.() -> Unit = {},
) = MovieSearchResponse(name, if (fix) fixUrl(url) else url, this.name, type).apply(initializer)

fun MainAPI.newTvSeriesSearchResponse(
    name: String, url: String, type: TvType? = TvType.TvSeries, fix: Boolean = true,
    initializer: TvSeriesSearchResponse.() -> Unit = {},
) = TvSeriesSearchResponse(name, if (fix) fixUrl(url) else url, this.name, type).apply(initializer)

fun MainAPI.newAnimeSearchResponse(
    name: String, url: String, type: TvType? = TvType.Anime, fix: Boolean = true,
    initializer: AnimeSearchResponse.() -> Unit = {},
) = AnimeSearchResponse(name, if (fix) fixUrl(url) else url, this.name, type).apply(initializer)

fun MainAPI.newLiveSearchResponse(
    name: String, url: String, type: TvType? = TvType.Live, fix: Boolean = true,
    initializer: LiveSearchResponse.() -> Unit = {},
) = LiveSearchResponse(name, if (fix) fixUrl(url) else url, this.name, type).apply(initializer)

data class HomePageList(
    val name: String,
    val list: List<SearchResponse>,
    val isHorizontalImages: Boolean = false,
)

data class HomePageResponse(val items: List<HomePageList>, val hasNext: Boolean = false)

fun newHomePageResponse(list: List<HomePageList>, hasNext: Boolean? = null) =
    HomePageResponse(list, hasNext ?: false)

data class SearchResponseList(val items: List<SearchResponse>, val hasNext: Boolean = false)

fun newSearchResponseList(items: List<SearchResponse>, hasNext: Boolean? = null) =
    SearchResponseList(items, hasNext ?: false)
