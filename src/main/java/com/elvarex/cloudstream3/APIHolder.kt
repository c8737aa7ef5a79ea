package com.elvarex.cloudstream3

import java.util.concurrent.CopyOnWriteArrayList

/** The providers the app was handed, and which of them may be used. */
object APIHolder {
    /** Every registered provider; extensions add theirs here as they load. */
    val allProviders: MutableList<MainAPI> = CopyOnWriteArrayList()

    @Volatile private var preferredSources: List<String> = emptyList()
    @Volatile private var blockedNames: Set<String> = emptySet()

    /** Names of the providers to offer first. */
    fun setPreferredSources(names: List<String>) {
        preferredSources = names
    }

    /** Provider names that are neither shown nor handed out, compared case-insensitively. */
    fun setBlockedNames(names: Set<String>) {
        blockedNames = names.map { it.lowercase() }.toSet()
    }

    private fun isBlocked(api: MainAPI) = api.name.lowercase() in blockedNames

    /** The providers that are not blocked. */
    val apis: List<MainAPI>
        get() = allProviders.filterNot(::isBlocked)

    /** The usable preferred providers, in the order they were given. */
    val preferredApis: List<MainAPI>
        get() = preferredSources.mapNotNull(::getApiFromNameNull)

    fun getApiFromNameNull(apiName: String?): MainAPI? =
        apiName?.let { name -> apis.firstOrNull { it.name == name } }
}
