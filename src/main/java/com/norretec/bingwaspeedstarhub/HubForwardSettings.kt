/*
 * Holds the unmatched-message mode and the optionally selected paired device.
 */
package com.norretec.bingwaspeedstarhub

data class HubForwardSettings(
    val unmatchedMode: HubUnmatchedMode,
    val selectedDeviceId: Long?,
    val selectedDevicePublicId: String?,
    val selectedDeviceName: String?
)
