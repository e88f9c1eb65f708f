/*
 * Holds one HUB transaction record: where it came from, customer phone and name, amount, status,
 * optional routing, offer and device ids, and timestamps as strings. Only id is required; every
 * other field has a default.
 */
package com.norretec.bingwaspeedstarhub

data class HubTransactionItem(
    val id: Long,
    val source: String = "",
    val externalTransactionId: String = "",
    val phoneNumber: String = "",
    val customerName: String = "",
    val amount: Int = 0,
    val status: String = "",
    val routingRuleId: Long? = null,
    val offerId: Long? = null,
    val deviceId: Long? = null,
    val failureReason: String? = null,
    val receivedAt: String? = null,
    val matchedAt: String? = null,
    val assignedAt: String? = null,
    val completedAt: String? = null,
    val updatedAt: String? = null
)
