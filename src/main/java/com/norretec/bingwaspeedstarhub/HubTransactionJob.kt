/*
 * Holds a job's id, status, device and offer, all optional.
 */
package com.norretec.bingwaspeedstarhub

data class HubTransactionJob(
    val id: Long? = null,
    val status: String? = null,
    val deviceId: Long? = null,
    val offerId: Long? = null
)
