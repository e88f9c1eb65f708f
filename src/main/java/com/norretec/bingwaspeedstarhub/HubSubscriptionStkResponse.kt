/*
 * Carries one payment response's outcome; only success and paymentId lack defaults, so other
 * fields may be omitted.
 */
package com.norretec.bingwaspeedstarhub

/**
 * The request ids default to null, not empty, so their absence stays distinguishable.
 */
data class HubSubscriptionStkResponse(
    val success: Boolean,
    val message: String = "",
    val paymentId: Long,
    val plan: String = "",
    val amount: Int = 0,
    val phoneNumber: String = "",
    val merchantRequestId: String? = null,
    val checkoutRequestId: String? = null,
    val status: String = ""
)
