/*
 * Carries the plan and phone number for an STK subscription request; neither has a default.
 */
package com.norretec.bingwaspeedstarhub

data class HubSubscriptionStkRequest(
    val plan: String,
    val phoneNumber: String
)
