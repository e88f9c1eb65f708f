/*
 * Request body for one forwarded SMS; sender defaults to empty.
 */
package com.norretec.bingwaspeedstarhub

data class HubForwardMessageRequest(
    val clientMessageId: String,
    val sender: String = "",
    val message: String,
    val deviceId: Long? = null,
    val receivedAt: String? = null
)
