package com.norretec.bingwaspeedstarhub

/**
 * status is SENT or FAILED.
 */
data class HubForwardMessageCompleteRequest(
    val status: String
)
