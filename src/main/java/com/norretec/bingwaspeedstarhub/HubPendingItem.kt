/*
 * Describes one pending transaction job tied to a HUB transaction. The jobId, hubTransactionId and
 * offerId fields have no defaults, the text fields default to empty and createdAt defaults to
 * null.
 */
package com.norretec.bingwaspeedstarhub

data class HubPendingItem(
    val jobId: Long,

    val hubTransactionId: Long,

    val status: String,

    val source: String = "",

    val externalTransactionId: String = "",

    val phoneNumber: String = "",

    val customerName: String = "",

    val amount: Int = 0,

    val offerId: Long,

    val offerName: String = "",

    val deviceId: String = "",

    val deviceName: String = "",

    val createdAt: String? = null
)
