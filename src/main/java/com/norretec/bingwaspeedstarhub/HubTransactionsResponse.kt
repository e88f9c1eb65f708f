/*
 * Wraps a success flag and a transaction list that defaults to empty.
 */
package com.norretec.bingwaspeedstarhub

data class HubTransactionsResponse(
    val success: Boolean,
    val transactions: List<HubTransactionItem> = emptyList()
)
