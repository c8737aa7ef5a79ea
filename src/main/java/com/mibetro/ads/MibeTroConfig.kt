package com.mibetro.ads

/**
 * Per-app configuration: the MibeTro [partnerAppId] / [partnerAppKey] and
 * every ad unit's [Placement] keyed by placement name (`default` is always
 * present; `rewarded` only when the app reserves one).
 *
 * @property partnerAppId  MibeTro app ID.
 * @property partnerAppKey MibeTro app key.
 * @property placements    Placement name -> [Placement].
 */
data class MibeTroConfig(
    val partnerAppId: String,
    val partnerAppKey: String,
    val placements: Map<String, Placement>,
) {
    /** One MibeTro ad unit. */
    data class Placement(
        val placementId: String,
        val unitId: String,
    )

    /** The `default` placement. */
    fun defaultPlacement(): Placement? = placements["default"]

    /** The `rewarded` placement, or null when the app reserves none. */
    fun rewardedPlacement(): Placement? = placements["rewarded"]
}
