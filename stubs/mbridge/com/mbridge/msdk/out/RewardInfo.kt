// Stand-in for the partner ad SDK (com.mbridge.msdk), which can't be had here: named in README.md.
package com.mbridge.msdk.out

/** What a closed ad reports: whether it was watched to its end. */
class RewardInfo(val isCompleteView: Boolean)
