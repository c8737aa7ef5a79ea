package com.elvarex.cloudstream3.ui

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI

/** Loads through one provider; loaded details are kept so a later open reuses them. */
class APIRepository(val api: MainAPI) {
    companion object {
        private const val CACHE_SIZE = 50
        private val cache = object : LinkedHashMap<String, LoadResponse>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, LoadResponse>?) =
                size > CACHE_SIZE
        }
    }

    suspend fun load(url: String): LoadResponse? {
        val key = "${api.name}|$url"
        synchronized(cache) { cache[key] }?.let { return it }
        val response = api.load(url) ?: return null
        synchronized(cache) { cache[key] = response }
        return response
    }
}
