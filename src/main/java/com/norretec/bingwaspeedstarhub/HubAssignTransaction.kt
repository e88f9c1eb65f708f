/*
 * Sends a transaction's offer and device assignment to HubTransactionHistoryRepository and shows
 * the outcome in the caller's Compose state. The busy flag is set around the call, and the old
 * message is cleared before it. On success, the assignment picker closes before the transaction
 * list reloads.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun assignTransactionAndReload(
    context: Context,
    transaction: HubTransactionItem,
    offer: HubOffer,
    device: HubDevice,
    assigning: MutableState<Boolean>,
    message: MutableState<String?>,
    assigningTransactionId: MutableState<Long?>,
    selectedOffer: MutableState<HubOffer?>,
    selectedDevice: MutableState<HubDevice?>,
    offerExpanded: MutableState<Boolean>,
    deviceExpanded: MutableState<Boolean>,
    transactions: MutableState<List<HubTransactionItem>>,
    error: MutableState<String?>,
) {
    assigning.value = true
    message.value = null

    HubTransactionHistoryRepository.assignTransaction(
        context = context,
        transactionId = transaction.id,
        offerId = offer.id,
        deviceId = device.id,
    ).onSuccess { response ->
        message.value = when {
            // Pending subscription is checked before dispatched, so its message wins when both
            // flags are set.
            response.pendingSubscription -> "Destination saved. Transaction is pending HUB subscription renewal."
            response.dispatched -> "Transaction assigned to SPEEDSTAR."
            else -> "Transaction destination saved."
        }
        closeAssignment(
            assigningTransactionId = assigningTransactionId,
            selectedOffer = selectedOffer,
            selectedDevice = selectedDevice,
            offerExpanded = offerExpanded,
            deviceExpanded = deviceExpanded,
        )
        reloadTransactions(
            context = context,
            transactions = transactions,
            error = error,
        )
    }.onFailure {
        // Falls back to a fixed text when the failure carries no message of its own.
        message.value = it.message ?: "Unable to assign transaction."
    }

    // Reset after either outcome so the assign control becomes usable again.
    assigning.value = false
}
