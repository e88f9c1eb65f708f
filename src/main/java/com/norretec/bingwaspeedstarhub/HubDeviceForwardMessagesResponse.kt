package com.norretec.bingwaspeedstarhub

/**
 * The messages waiting for one SPEEDSTAR device.
 */
data class HubDeviceForwardMessagesResponse(
    val success: Boolean,
    val messages: List<HubForwardMessageItem> = emptyList()
)
