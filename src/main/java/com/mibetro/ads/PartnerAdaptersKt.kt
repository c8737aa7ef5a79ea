@file:JvmName("PartnerAdaptersKt")

package com.mibetro.ads

import com.mbridge.msdk.out.strategy.base.NonBidAdHandler

/**
 * Adapts a handler the partner SDK produces into the ads' own type, so the rest of the library
 * never references a partner class.
 */
internal fun NonBidAdHandler.asPartnerAd(): PartnerAd = object : PartnerAd {
    // The qualified this is needed because a bare this here is the anonymous PartnerAd.
    override val isReady: Boolean get() = this@asPartnerAd.isReady()
    override fun load() = this@asPartnerAd.load()
    override fun show() = this@asPartnerAd.show()
}
