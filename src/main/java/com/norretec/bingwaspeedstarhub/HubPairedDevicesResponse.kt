/*
 * Wraps a success flag with paired devices, defaulting to an empty list.
 */
package com.norretec.bingwaspeedstarhub

data class HubPairedDevicesResponse(
    val success: Boolean,
    val devices: List<HubPairedDevice> = emptyList()
)
