package com.elvarex.cloudstream3.ui.home

import android.content.Context

import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.RemoteConfig
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.ui.APIRepository
import com.elvarex.cloudstream3.utils.Coroutines.ioSafe

import java.util.HashSet

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Loads items that are likely to be opened next through [APIRepository]
 * ahead of time, so the detail page can reuse the already loaded data.
 *
 * Everything here is bounded: a small fixed concurrency cap ([limit]) and a
 * dedup set keyed on `apiName|url` so the same item is not prefetched twice
 * while a load for it is still running.
 */
object DetailPrefetch {
    private const val FLAG = "prefetch"

    /** Keys (`apiName + "|" + url`) currently being prefetched, to avoid duplicate work. */
    private val inFlight: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    /** Caps how many prefetch loads can run at once, process-wide. */
    private val limit = Semaphore(2)

    /**
     * Fire-and-forget prefetch of a single item. No-ops if there is no
     * context, the flag is off, or this item is already being prefetched.
     */
    fun prefetch(ctx: Context?, item: SearchResponse) {
        if (ctx == null || !RemoteConfig.current(ctx).flag(FLAG, true)) return
        val key = "${item.apiName}|${item.url}"
        // add returns false when the key is already present, so check and insert happen in one
        // step and two callers can't both start the same item.
        if (!inFlight.add(key)) return
        ioSafe {
            try {
                val api = APIHolder.getApiFromNameNull(item.apiName) ?: return@ioSafe
                // At most two loads run at once; the rest suspend here while still holding their
                // key.
                limit.withPermit {
                    // The result is intentionally discarded; only the load itself matters.
                    APIRepository(api).load(item.url)
                }
            } finally {
                // Runs even when the api is unknown or the load throws, so the item can be
                // prefetched again later.
                inFlight.remove(key)
            }
        }
    }

    /**
     * Prefetches the first [perRow] items of each of the first [rows] rows.
     */
    fun prefetchHome(ctx: Context?, lists: Collection<HomeViewModel.ExpandableHomepageList>, rows: Int = 2, perRow: Int = 4) {
        // With the defaults, two rows of four give at most eight prefetch calls.
        lists.take(rows)
            .flatMap { row -> row.list.list.take(perRow) }
            .forEach { prefetch(ctx, it) }
    }
}
