package com.norretec.bingwaspeedstarhub

data class HubForwardMessageCompleteResponse(
    val success: Boolean,
    val message: String = ""
)
