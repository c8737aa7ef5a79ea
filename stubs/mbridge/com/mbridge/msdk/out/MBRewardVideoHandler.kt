// Stand-in for the partner ad SDK (com.mbridge.msdk), which can't be had here: named in README.md.
package com.mbridge.msdk.out

import android.content.Context
import com.mbridge.msdk.out.strategy.base.NonBidAdHandler

/**
 * Relays the base handler's load, show, click and close events to its listener; every close
 * reports an incomplete view.
 */
class MBRewardVideoHandler(context: Context, placementId: String, unitId: String) :
    NonBidAdHandler(context, placementId, unitId) {
    private var listener: RewardVideoListener? = null

    fun setRewardVideoListener(listener: RewardVideoListener) {
        this.listener = listener
    }

    override fun onLoaded() {
        listener?.onLoadSuccess(ids)
        listener?.onVideoLoadSuccess(ids)
    }
    override fun onShowFailed(message: String) { listener?.onShowFail(ids, message) }
    override fun onShown() { listener?.onAdShow(ids) }
    override fun onClicked() { listener?.onVideoAdClicked(ids) }
    override fun onClosed() { listener?.onAdClose(ids, RewardInfo(false)) }
}
