/*
 * One stored inbox message with its id, sender, body and receive time.
 */
package com.norretec.bingwaspeedstarhub

data class HubStoredSms(
    val id: String,
    val sender: String,
    val body: String,
    val receivedAt: Long
)
