package com.norretec.bingwaspeedstarhub

/**
 * A SPEEDSTAR device as routing rules and assignments name it.
 */
data class HubDevice(
    val id: Long,
    val deviceName: String = ""
)
