/*
 * Stores each provider's home-page rows as JSON files in the app cache directory so they can be
 * read back as lists of search responses. write flattens every non-null page into rows with their
 * item lists, writes the file through a temporary file, then prunes old files. read turns away
 * missing, stale, mismatched or corrupt files and rebuilds each item with decode. Both return
 * early when the remote flag is off, and both locate a provider's file by hashing its name.
 */
package com.elvarex.cloudstream3.ui.home

import android.content.Context
import android.util.Log

import com.elvarex.cloudstream3.AnimeSearchResponse
import com.elvarex.cloudstream3.DubStatus
import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LiveSearchResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.RemoteConfig
import com.elvarex.cloudstream3.SearchQuality
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newAnimeSearchResponse
import com.elvarex.cloudstream3.newLiveSearchResponse
import com.elvarex.cloudstream3.newMovieSearchResponse
import com.elvarex.cloudstream3.newTvSeriesSearchResponse

import java.io.File
import java.security.MessageDigest
import java.util.EnumSet

import org.json.JSONArray
import org.json.JSONObject

object HomeDiskCache {
    private const val TAG = "HomeDiskCache"
    private const val FLAG = "home_cache"
    private const val VERSION = 1
    private const val MAX_ITEMS_PER_ROW = 40
    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
     */
    private const val MAX_AGE_MS = 3L * 24 * 60 * 60 * 1000

    /**
     * prune runs after each successful write and keeps only this many of the newest .json files.
     */
    private const val MAX_FILES = 15

    /**
     * read and write both stop at once when this returns false.
     */
    fun isEnabled(ctx: Context): Boolean =
        RemoteConfig.current(ctx).flag(FLAG, true)

    /**
     * mkdirs runs on every call, so the directory exists before any write or listing; its result
     * is ignored.
     */
    private fun dir(ctx: Context): File =
        File(ctx.cacheDir, "home_pages").apply { mkdirs() }

    // Cache file name is the hex SHA-1 of the provider name.
    private fun fileFor(ctx: Context, apiName: String): File {
        val md = MessageDigest.getInstance("SHA-1").digest(apiName.toByteArray())
        // Each digest byte becomes two lowercase hex digits, giving a 40-character name of
        // file-safe characters whatever the provider name contains.
        val name = md.joinToString("") { "%02x".format(it) }
        return File(dir(ctx), "$name.json")
    }

    fun write(ctx: Context, api: MainAPI, pages: List<HomePageResponse?>) {
        if (!isEnabled(ctx)) return
        try {
            val rows = JSONArray()
            for (response in pages) {
                // hasNext comes from the response, so every row taken from one response stores the
                // same flag.
                if (response == null) continue
                for (row in response.items) {
                    val items = JSONArray()
                    // A row longer than 40 items keeps only its first 40.
                    for (item in row.list.take(MAX_ITEMS_PER_ROW)) items.put(encode(item))

                    rows.put(
                        JSONObject()
                            .put("name", row.name)
                            .put("horizontal", row.isHorizontalImages)
                            .put("hasNext", response.hasNext)
                            .put("items", items)
                    )
                }
            }
            val root = JSONObject()
                .put("v", VERSION)
                .put("api", api.name)
                .put("rows", rows)
            val target = fileFor(ctx, api.name)
            // The temporary name ends in .tmp rather than .json, so prune never counts or deletes
            // it.
            val tmp = File(target.path + ".tmp")
            tmp.writeText(root.toString())
            // Renaming over the target swaps in the finished file in one step, so a reader does
            // not pick up a file that is only partly written.
            tmp.renameTo(target)
            prune(ctx)
        } catch (e: Exception) {
            Log.w(TAG, "write failed for ${api.name}: ${e.message}")
        }
    }

    fun read(ctx: Context, api: MainAPI): List<Pair<HomePageList, Boolean>>? {
        if (!isEnabled(ctx)) return null
        val file = fileFor(ctx, api.name)
        if (!file.exists()) return null
        // The age comes from the file's modification time, which each write renews. Once a file is
        // older than three days, read deletes it and reports a miss.
        if (System.currentTimeMillis() - file.lastModified() > MAX_AGE_MS) {
            file.delete()
            return null
        }
        return try {
            val json = JSONObject(file.readText())
            // A version or provider-name mismatch returns null but leaves the file in place,
            // unlike the failure path below.
            if (json.optInt("v") != VERSION || json.optString("api") != api.name) return null

            val rows = json.getJSONArray("rows")
            val out = ArrayList<Pair<HomePageList, Boolean>>()
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val items = row.getJSONArray("items")
                val list = ArrayList<SearchResponse>()
                for (j in 0 until items.length()) {
                    // Items without a name or url decode to null and are dropped.
                    decode(api, items.getJSONObject(j))?.let { list.add(it) }
                }
                // A row in which no item survived is left out entirely.
                if (list.isEmpty()) continue
                out.add(
                    HomePageList(
                        name = row.getString("name"),
                        list = list,
                        isHorizontalImages = row.optBoolean("horizontal"),
                    ) to row.optBoolean("hasNext")
                )
            }
            // An empty result becomes null, so callers see it the same way as a missing file.
            out.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w(TAG, "read failed for ${api.name}: ${e.message}")
            // A file that fails to parse is deleted, so the next read does not try it again.
            file.delete()
            null
        }
    }

    // Keeps only the most recently modified cache files.
    private fun prune(ctx: Context) {
        // Sorting newest first and then dropping 15 leaves every file past the fifteenth newest to
        // be deleted. A null listing skips the prune.
        dir(ctx).listFiles { f -> f.name.endsWith(".json") }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(MAX_FILES)
            ?.forEach { it.delete() }
    }

    /**
     * Uses short keys. Optional fields are written only when non-null, headers only when
     * non-empty, and dub status as an array of enum names.
     */
    private fun encode(item: SearchResponse): JSONObject = JSONObject().apply {
        put("n", item.name)
        put("u", item.url)
        item.type?.let { put("t", it.name) }
        item.posterUrl?.let { put("p", it) }
        item.posterHeaders?.takeIf { it.isNotEmpty() }?.let { put("h", JSONObject(it)) }
        item.quality?.let { put("q", it.name) }
        item.id?.let { put("id", it) }
        (item as? AnimeSearchResponse)?.dubStatus?.let { st ->
            put("dub", JSONArray(st.map { it.name }))
        }
        (item as? LiveSearchResponse)?.lang?.let { put("lang", it) }
    }

    private fun decode(api: MainAPI, o: JSONObject): SearchResponse? {
        val name = o.optString("n").takeIf { it.isNotEmpty() } ?: return null
        val url = o.optString("u").takeIf { it.isNotEmpty() } ?: return null
        // An unrecognised type name becomes null instead of throwing; quality below is handled the
        // same way.
        val type = o.optString("t").takeIf { it.isNotEmpty() }?.let { runCatching { TvType.valueOf(it) }.getOrNull() }
        val poster = o.optString("p").takeIf { it.isNotEmpty() }
        val headers = o.optJSONObject("h")?.let { h ->
            h.keys().asSequence().associateWith { h.getString(it) }
        }
        val quality = o.optString("q").takeIf { it.isNotEmpty() }?.let {
            runCatching { SearchQuality.valueOf(it) }.getOrNull()
        }
        // The has check keeps a missing id apart from a stored 0.
        val id = if (o.has("id")) o.optInt("id") else null

        // The type picks which builder runs. A null or unlisted type goes to the movie builder,
        // which falls back to Movie when the type is null.
        val response: SearchResponse = when (type) {
            TvType.Anime, TvType.AnimeMovie, TvType.OVA -> api.newAnimeSearchResponse(name, url, type, false) {
                val arr = o.optJSONArray("dub")
                if (arr != null) {
                    val ds = EnumSet.noneOf(DubStatus::class.java)
                    // Unrecognised dub names are skipped one at a time. dubStatus is set only if
                    // at least one name was valid.
                    for (k in 0 until arr.length()) runCatching { ds.add(DubStatus.valueOf(arr.getString(k))) }
                    if (ds.isNotEmpty()) this.dubStatus = ds
                }
            }
            TvType.TvSeries, TvType.AsianDrama, TvType.Cartoon, TvType.Documentary ->
                api.newTvSeriesSearchResponse(name, url, type, false)
            TvType.Live -> api.newLiveSearchResponse(name, url, type, false) {
                this.lang = o.optString("lang").takeIf { it.isNotEmpty() }
            }
            else -> api.newMovieSearchResponse(name, url, type ?: TvType.Movie, false)
        }
        // Shared fields applied to whichever response type was built.
        response.type = type
        response.posterUrl = poster
        response.posterHeaders = headers
        response.quality = quality
        if (id != null) response.id = id
        return response
    }
}
