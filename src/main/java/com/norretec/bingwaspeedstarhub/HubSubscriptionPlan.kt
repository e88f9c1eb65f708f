/*
 * Pairs a plan's amount with its number of days, both defaulting to zero.
 */
package com.norretec.bingwaspeedstarhub

data class HubSubscriptionPlan(
    val amount: Int = 0,
    val days: Int = 0
)
