/*
 * Fetches the available offers from HubRoutingRepository, returned as a Result.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

internal suspend fun loadOffers(context: Context): Result<List<HubOffer>> {
    return HubRoutingRepository.getOffers(context)
}
