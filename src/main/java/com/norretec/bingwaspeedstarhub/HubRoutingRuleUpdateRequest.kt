/*
 * The same fields as the create request, plus an active flag for the rule.
 */
package com.norretec.bingwaspeedstarhub

data class HubRoutingRuleUpdateRequest(
    val offerId: Long,
    val deviceId: Long,
    val customerPrice: Int,
    val active: Boolean
)
