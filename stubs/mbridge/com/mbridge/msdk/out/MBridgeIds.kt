// Stand-in for the partner ad SDK (com.mbridge.msdk), which can't be had here: named in README.md.
package com.mbridge.msdk.out

/** Which ad unit a callback is about. */
class MBridgeIds(val placementId: String, val unitId: String)
