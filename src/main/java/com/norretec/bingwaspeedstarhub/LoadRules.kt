/*
 * Fetches the routing rules from HubRoutingRepository, returned as a Result.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

internal suspend fun loadRules(context: Context): Result<List<HubRoutingRule>> {
    return HubRoutingRepository.getRules(context)
}
