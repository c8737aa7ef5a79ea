/*
 * Builds an interstitial handler for one activity and placement, and registers a listener that
 * forwards each partner callback to the matching PartnerCallbacks method. It then returns the
 * handler wrapped as a PartnerAd. The signature matches FullscreenAdUnit's binder, so the unit
 * sees this format only through PartnerAd and PartnerCallbacks.
 */
package com.mibetro.ads

import android.app.Activity
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

/**
 * Direct wrapper for the interstitial format.
 */
object InterstitialPartner {

    fun bind(
        activity: Activity,
        placement: MibeTroConfig.Placement,
        callbacks: PartnerCallbacks,
    ): PartnerAd {
        val handler = MBNewInterstitialHandler(
            activity,
            placement.placementId,
            placement.unitId,
        )
        handler.setInterstitialVideoListener(object : NewInterstitialListener {
            override fun onResourceLoadSuccess(ids: MBridgeIds) = callbacks.onLoadSucceeded()
            override fun onResourceLoadFail(ids: MBridgeIds, message: String?) {
                // A null message is replaced with fixed text, because onLoadFailed takes a
                // non-null String.
                callbacks.onLoadFailed(message ?: "no ad available")
            }

            override fun onAdShow(ids: MBridgeIds) = callbacks.onShown()
            override fun onShowFail(ids: MBridgeIds, message: String?) {
                callbacks.onShowFailed(message ?: "could not display ad")
            }

            // For an interstitial, FullscreenAdUnit decides completion from this callback alone
            // and ignores completeView on close.
            override fun onVideoComplete(ids: MBridgeIds) = callbacks.onVideoCompleted()
            override fun onAdClicked(ids: MBridgeIds) = callbacks.onClicked()

            // Either of these may signal the close; only the first one is reported.
            override fun onAdClose(ids: MBridgeIds, info: RewardInfo?) =
                callbacks.onClosed(info?.isCompleteView, "onAdClose")
            // A null info gives a null completeView.
            override fun onAdCloseWithNIReward(ids: MBridgeIds, info: RewardInfo?) =
                callbacks.onClosed(info?.isCompleteView, "onAdCloseWithNIReward")

            // Ignored, since neither has a counterpart in PartnerCallbacks.
            override fun onEndcardShow(ids: MBridgeIds) = Unit
            override fun onLoadCampaignSuccess(ids: MBridgeIds) = Unit
        })
        return handler.asPartnerAd()
    }
}
