/*
 * Describes one subscription payment: whether it succeeded, its id, plan, amount, phone number,
 * status and result.
 */
package com.norretec.bingwaspeedstarhub

/**
 * Only success and paymentId are required; result code, receipt number and timestamps stay null
 * unless supplied.
 */
data class HubSubscriptionPaymentResponse(
    val success: Boolean,
    val paymentId: Long,
    val plan: String = "",
    val amount: Int = 0,
    val phoneNumber: String = "",
    val status: String = "",
    val resultCode: Int? = null,
    val resultDescription: String = "",
    val mpesaReceiptNumber: String? = null,
    val createdAt: String? = null,
    val paidAt: String? = null
)
