/*
 * Holds one queued incoming message: key, transaction details, customer, amount and raw text.
 */
package com.norretec.bingwaspeedstarhub

data class HubQueuedIncoming(
    val key: String,
    val transactionId: String,
    val phoneNumber: String,
    val customerName: String,
    val amount: Int,
    val rawMessage: String
)
