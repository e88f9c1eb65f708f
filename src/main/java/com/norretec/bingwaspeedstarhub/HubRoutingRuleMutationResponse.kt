/*
 * A success flag and a defaulted message, plus the non-null HubRoutingRule the change produced.
 */
package com.norretec.bingwaspeedstarhub

data class HubRoutingRuleMutationResponse(
    val success: Boolean,
    val message: String = "",
    val rule: HubRoutingRule
)
