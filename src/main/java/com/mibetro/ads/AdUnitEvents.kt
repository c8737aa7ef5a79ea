package com.mibetro.ads

/**
 * Callback contract through which an ad unit reports its ad-player lifecycle.
 *
 * @see MibeTroAdListener
 */
interface AdUnitEvents {

    /** A healthy ad creative was fetched and is ready to show. */
    fun onUnitLoaded(format: MibeTroAdFormat)

    /**
     * The ad load or runtime failed, with a human-readable [message].
     * [reportToApp] tells whether the failure should also be reported to the
     * app-facing listener.
     */
    fun onUnitFailed(format: MibeTroAdFormat, message: String, reportToApp: Boolean)

    /** The ad was presented on screen. */
    fun onUnitShown(format: MibeTroAdFormat)

    /** The ad was dismissed; [completed] tells whether it played to completion. */
    fun onUnitClosed(format: MibeTroAdFormat, completed: Boolean)

    /** The creative played to completion. */
    fun onUnitCompleted(format: MibeTroAdFormat)

    /** The user clicked the ad. */
    fun onUnitClicked(format: MibeTroAdFormat)
}
