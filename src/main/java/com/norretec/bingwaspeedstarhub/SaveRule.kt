/*
 * Saves the form as a routing rule. It creates a new rule when editingRule is null and otherwise
 * updates that rule. formSaving is true for the whole call. On success it clears the form, reloads
 * the rules and shows a create- or update-specific message. On failure it shows the exception
 * message or a fallback as an error.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun saveRule(
    context: Context,
    offer: HubOffer,
    device: HubDevice,
    priceValue: Int,
    formSaving: MutableState<Boolean>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    editingRule: MutableState<HubRoutingRule?>,
    selectedOffer: MutableState<HubOffer?>,
    selectedDevice: MutableState<HubDevice?>,
    customerPrice: MutableState<String>,
    offerExpanded: MutableState<Boolean>,
    deviceExpanded: MutableState<Boolean>,
    rules: MutableState<List<HubRoutingRule>>
) {
    formSaving.value = true
    message.value = null

    // Read once, so that one snapshot decides both which repository call runs and which success
    // text is chosen.
    val currentRule = editingRule.value

    val result = if (currentRule == null) {
        HubRoutingRepository.createRule(
            context,
            offer.id,
            device.id,
            priceValue
        )
    } else {
        // The rule's existing active flag is passed through unchanged; only offer, device and
        // price come from the form.
        HubRoutingRepository.updateRule(
            context,
            currentRule.id,
            offer.id,
            device.id,
            priceValue,
            currentRule.active
        )
    }

    result
        .onSuccess {
            val successMessage = if (currentRule == null) {
                "Routing rule saved."
            } else {
                "Routing rule updated."
            }

            clearForm(
                selectedOffer = selectedOffer,
                selectedDevice = selectedDevice,
                customerPrice = customerPrice,
                offerExpanded = offerExpanded,
                deviceExpanded = deviceExpanded,
                editingRule = editingRule
            )

            // The success text appears only if reloadRules returns true.
            if (reloadRules(context, rules, message, messageIsError)) {
                showMessage(message, messageIsError, successMessage)
            }
        }
        .onFailure {
            showMessage(
                message = message,
                messageIsError = messageIsError,
                text = it.message ?: "Unable to save routing rule.",
                isError = true
            )
        }

    // Reset after both the success and the failure paths.
    formSaving.value = false
}
