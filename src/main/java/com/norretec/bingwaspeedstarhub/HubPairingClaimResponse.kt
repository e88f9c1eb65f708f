/*
 * Pairing claim result with message and already-paired flag; device defaults to null.
 */
package com.norretec.bingwaspeedstarhub

data class HubPairingClaimResponse(
    val success: Boolean,
    val message: String,
    val alreadyPaired: Boolean,
    val device: HubPairedDevice? = null
)
