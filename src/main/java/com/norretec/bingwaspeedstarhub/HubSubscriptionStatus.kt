/*
 * Subscription state that defaults to inactive with an empty plan and zero amount; start and
 * expiry are nullable.
 */
package com.norretec.bingwaspeedstarhub

data class HubSubscriptionStatus(
    val active: Boolean = false,
    val plan: String = "",
    val amount: Int = 0,
    val startedAt: String? = null,
    val expiresAt: String? = null
)
