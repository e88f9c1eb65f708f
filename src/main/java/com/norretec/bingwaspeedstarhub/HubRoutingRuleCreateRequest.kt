/*
 * Groups the offer id, device id and customer price sent to create a routing rule.
 */
package com.norretec.bingwaspeedstarhub

data class HubRoutingRuleCreateRequest(
    val offerId: Long,
    val deviceId: Long,
    val customerPrice: Int
)
