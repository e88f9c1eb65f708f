/*
 * Reports success, whether dispatch happened or awaits a subscription, and the resulting
 * transaction and job.
 */
package com.norretec.bingwaspeedstarhub

data class HubManualAssignResponse(
    val success: Boolean,
    val dispatched: Boolean = false,
    val pendingSubscription: Boolean = false,
    val transaction: HubTransactionItem? = null,
    val job: HubTransactionJob? = null
)
