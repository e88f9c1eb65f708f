/*
 * Response shape for an offers list; offers defaults to empty when omitted.
 */
package com.norretec.bingwaspeedstarhub

data class HubOffersResponse(
    val success: Boolean,
    val offers: List<HubOffer> = emptyList()
)
