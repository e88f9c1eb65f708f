/*
 * Carries a newly created pairing's code, its expiry time as text and a QR payload.
 */
package com.norretec.bingwaspeedstarhub

data class HubPairingCreateResponse(
    val success: Boolean,
    val pairingCode: String,
    val expiresAt: String,
    val qrPayload: String
)
