package com.mibetro.ads

/**
 * Callback interface for the ad lifecycle.
 *
 * Every callback has a default no-op implementation, so override only the
 * hooks you need.
 *
 * @see MibeTroAdFormat
 */
interface MibeTroAdListener {

    /** An ad creative for [format] was fetched and is ready to show. */
    fun onAdLoaded(format: MibeTroAdFormat) {}

    /** The ad for [format] failed to load, with a human-readable [message]. */
    fun onAdFailed(format: MibeTroAdFormat, message: String) {}

    /** The ad for [format] was presented on screen. */
    fun onAdShown(format: MibeTroAdFormat) {}

    /** The ad for [format] was clicked. */
    fun onAdClicked(format: MibeTroAdFormat) {}

    /** The ad for [format] played to completion. */
    fun onAdCompleted(format: MibeTroAdFormat) {}

    /**
     * The ad for [format] was dismissed.
     *
     * @param completed `true` when the ad played to completion; `false` when it
     *   was skipped or exited early.
     */
    fun onAdClosed(format: MibeTroAdFormat, completed: Boolean) {}

    /** The user earned the reward for a completed [MibeTroAdFormat.REWARDED] ad. */
    fun onUserRewarded() {}
}
