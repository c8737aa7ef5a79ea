// Stand-in for the partner ad SDK (com.mbridge.msdk), which can't be had here: named in README.md.
package com.mbridge.msdk.newinterstitial.out

import android.content.Context
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.strategy.base.NonBidAdHandler

class MBNewInterstitialHandler(context: Context, placementId: String, unitId: String) :
    NonBidAdHandler(context, placementId, unitId) {
    private var listener: NewInterstitialListener? = null

    fun setInterstitialVideoListener(listener: NewInterstitialListener) {
        this.listener = listener
    }

    override fun onLoaded() {
        listener?.onLoadCampaignSuccess(ids)
        listener?.onResourceLoadSuccess(ids)
    }
    override fun onShowFailed(message: String) { listener?.onShowFail(ids, message) }
    override fun onShown() { listener?.onAdShow(ids) }
    override fun onClicked() { listener?.onAdClicked(ids) }
    /**
     * Always reports RewardInfo(false), and onVideoComplete never fires here, unlike the SDK after
     * a video plays.
     */
    override fun onClosed() { listener?.onAdClose(ids, RewardInfo(false)) }
}
