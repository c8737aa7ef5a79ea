package com.mibetro.ads

/**
 * The type of ad. Reported in every [MibeTroAdListener] callback so the host
 * can tell interstitials apart from rewarded videos.
 */
enum class MibeTroAdFormat(val label: String) {
    /** Full-screen interstitial ad. */
    INTERSTITIAL("interstitial"),

    /** Video ad that grants a reward when watched through to completion. */
    REWARDED("rewarded");
}
