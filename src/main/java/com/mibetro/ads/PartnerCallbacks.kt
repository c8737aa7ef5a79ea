package com.mibetro.ads

/**
 * The callbacks the library cares about, mirroring what the partner SDKs expose.
 */
interface PartnerCallbacks {
    fun onLoadSucceeded()
    /**
     * Never null; the partner wrappers substitute a default text.
     */
    fun onLoadFailed(message: String)
    fun onShown()
    fun onShowFailed(message: String)
    fun onClicked()
    /**
     * [FullscreenAdUnit] uses this when a close carries no completeView. It only counts if it
     * arrives before the close.
     */
    fun onVideoCompleted()

    /**
     * The user closed the ad.
     *
     * @param completeView whether the user watched the ad through to its end, for partners
     * that report it directly; `null` when the partner reports only the close itself. For a
     * rewarded ad that distinction is the difference between earning the reward and not.
     * @param source the partner callback that reported it, for diagnosis only.
     */
    fun onClosed(completeView: Boolean?, source: String)
}
