/*
 * Reports whether a pairing is connected, with an optional device identifier and device details
 * that default to null.
 */
package com.norretec.bingwaspeedstarhub

data class HubPairingStatusResponse(
    val success: Boolean,
    val connected: Boolean,
    val deviceId: String? = null,
    val device: HubPairedDevice? = null
)
