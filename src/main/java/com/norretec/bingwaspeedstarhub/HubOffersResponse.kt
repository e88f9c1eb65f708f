package com.norretec.bingwaspeedstarhub

import kotlin.collections.emptyList

/**
 * The offer list defaults to empty when none is supplied.
 */
data class HubOffersResponse(
    val success: Boolean,
    val offers: List<HubOffer> = emptyList()
)
