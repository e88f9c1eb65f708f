/*
 * Fetches the device list from HubRoutingRepository, returned as a Result.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

internal suspend fun loadDevices(context: Context): Result<List<HubDevice>> {
    return HubRoutingRepository.getDevices(context)
}
