/*
 * Pairs an offer id with a device id as one request body.
 */
package com.norretec.bingwaspeedstarhub

data class HubManualAssignRequest(
    val offerId: Long,
    val deviceId: Long
)
