/*
 * Bundles a success flag, the current subscription status and a plan map keyed by string, empty by
 * default.
 */
package com.norretec.bingwaspeedstarhub

data class HubSubscriptionResponse(
    val success: Boolean,
    val subscription: HubSubscriptionStatus,
    val plans: Map<String, HubSubscriptionPlan> = emptyMap()
)
