/*
 * Carries one incoming transaction's fields; customerName defaults to an empty string.
 */
package com.norretec.bingwaspeedstarhub

data class HubIncomingTransactionRequest(
    val source: String,
    val externalTransactionId: String,
    val phoneNumber: String,
    val customerName: String = "",
    val amount: Int,
    val rawMessage: String
)
