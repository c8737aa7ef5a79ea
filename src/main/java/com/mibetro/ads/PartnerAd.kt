package com.mibetro.ads

/**
 * The only thing this library needs from a loaded ad.
 *
 * These wrap a *handler* — the loader that produces an ad for the show call — not a finished ad.
 * Both fullscreen formats load and show through a handler.
 */
interface PartnerAd {
    /**
     * Read from the handler on each access, so it can change between checks.
     */
    val isReady: Boolean
    fun load()
    fun show()
}
