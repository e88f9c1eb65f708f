/*
 * Response shape whose device list defaults to empty when the constructor omits it.
 */
package com.norretec.bingwaspeedstarhub

data class HubDevicesResponse(
    val success: Boolean,
    val devices: List<HubDevice> = emptyList()
)
