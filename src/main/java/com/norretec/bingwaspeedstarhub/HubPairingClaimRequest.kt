/*
 * Request body that sends a pairing code with the claiming device's identifier.
 */
package com.norretec.bingwaspeedstarhub

data class HubPairingClaimRequest(
    val code: String,
    val deviceId: String
)
