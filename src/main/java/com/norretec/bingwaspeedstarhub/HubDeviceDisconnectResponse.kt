package com.norretec.bingwaspeedstarhub

data class HubDeviceDisconnectResponse(
    val success: Boolean,
    val message: String = ""
)
