package com.norretec.bingwaspeedstarhub

/**
 * Routing rule:
 * Offer(customerPrice) → target Device
 *
 * Notes:
 * - Safe with null timestamps
 */
data class HubRoutingRule(
    val id: Long,
    val customerPrice: Int,
    val active: Boolean,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val device: HubDevice,
    val offer: HubOffer
)
