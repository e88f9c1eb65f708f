/*
 * Wraps the pending list with a count, and every field defaults to false, zero or empty.
 */
package com.norretec.bingwaspeedstarhub

data class HubPendingResponse(
    val success: Boolean = false,

    val count: Int = 0,

    val pending: List<HubPendingItem> = emptyList()
)
