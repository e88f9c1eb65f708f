package com.norretec.bingwaspeedstarhub

/**
 * Response model for a page of forwarded messages.
 */
data class HubForwardMessagesResponse(
    val success: Boolean,
    val messages: List<HubForwardMessageItem> = emptyList(),
    val total: Int = 0,
    val limit: Int = 0,
    val offset: Int = 0,
    val hasMore: Boolean = false
)
