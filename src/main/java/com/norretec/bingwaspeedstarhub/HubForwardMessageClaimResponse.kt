package com.norretec.bingwaspeedstarhub

/**
 * claimToken goes back in the X-Hub-Claim-Token header of the complete call.
 */
data class HubForwardMessageClaimResponse(
    val success: Boolean,
    val claimToken: String = ""
)
