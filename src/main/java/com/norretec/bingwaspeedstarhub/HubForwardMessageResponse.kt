package com.norretec.bingwaspeedstarhub

/**
 * Response model for a single forwarded message request.
 */
data class HubForwardMessageResponse(
    val success: Boolean,
    val duplicate: Boolean = false,
    val forwardMessage: HubForwardMessageItem? = null
)
