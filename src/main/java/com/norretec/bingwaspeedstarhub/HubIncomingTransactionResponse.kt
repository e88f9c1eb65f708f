/*
 * Carries the server's answer to an incoming transaction, including duplicate detection and any
 * created job.
 */
package com.norretec.bingwaspeedstarhub

data class HubIncomingTransactionResponse(
    val success: Boolean,
    val message: String = "",
    val duplicate: Boolean = false,
    val transaction: HubTransactionItem? = null,
    val job: HubTransactionJob? = null
)
