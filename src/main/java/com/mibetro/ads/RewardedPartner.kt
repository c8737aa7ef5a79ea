/*
 * Does the same for rewarded video: builds a reward-video handler for the activity and placement,
 * forwards its listener callbacks to PartnerCallbacks, and returns it wrapped as a PartnerAd.
 */
package com.mibetro.ads

import android.app.Activity
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

/**
 * Direct wrapper for the rewarded-video format.
 */
object RewardedPartner {

    fun bind(
        activity: Activity,
        placement: MibeTroConfig.Placement,
        callbacks: PartnerCallbacks,
    ): PartnerAd {
        val handler = MBRewardVideoHandler(
            activity,
            placement.placementId,
            placement.unitId,
        )
        handler.setRewardVideoListener(object : RewardVideoListener {
            override fun onVideoLoadSuccess(ids: MBridgeIds) = callbacks.onLoadSucceeded()
            // Ignored, so only onVideoLoadSuccess marks the ad ready and triggers a pending show
            // in FullscreenAdUnit.
            override fun onLoadSuccess(ids: MBridgeIds) = Unit
            override fun onVideoLoadFail(ids: MBridgeIds, message: String?) {
                callbacks.onLoadFailed(message ?: "no ad available")
            }

            override fun onAdShow(ids: MBridgeIds) = callbacks.onShown()
            override fun onShowFail(ids: MBridgeIds, message: String?) {
                callbacks.onShowFailed(message ?: "could not display ad")
            }

            override fun onVideoAdClicked(ids: MBridgeIds) = callbacks.onClicked()
            override fun onVideoComplete(ids: MBridgeIds) = callbacks.onVideoCompleted()

            // This is the only close callback for this format. When info carries isCompleteView,
            // FullscreenAdUnit uses it to decide the reward; a null info falls back on
            // onVideoComplete.
            override fun onAdClose(ids: MBridgeIds, info: RewardInfo?) =
                callbacks.onClosed(info?.isCompleteView, "onAdClose")

            override fun onEndcardShow(ids: MBridgeIds) = Unit
        })
        return handler.asPartnerAd()
    }
}
