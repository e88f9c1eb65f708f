package com.norretec.bingwaspeedstarhub

/**
 * A forwarded message as the HUB server holds it; clientMessageId is the local inbox id.
 */
data class HubForwardMessageItem(
    val id: Long,
    val clientMessageId: String = "",
    val sender: String = "",
    val message: String = "",
    val status: String = ""
)
