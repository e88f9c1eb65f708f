/*
 * Deletes one routing rule through HubRoutingRepository and then brings the Compose state into
 * line with it. It marks the rule as in progress and clears the pending delete target. If the rule
 * is open in the form, it resets the form. It reloads the rule list before confirming. On failure
 * it shows the exception text or a fallback as an error.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun deleteRuleAndReload(
    context: Context,
    rule: HubRoutingRule,
    deletingRuleId: MutableState<Long?>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    deleteRule: MutableState<HubRoutingRule?>,
    editingRule: MutableState<HubRoutingRule?>,
    selectedOffer: MutableState<HubOffer?>,
    selectedDevice: MutableState<HubDevice?>,
    customerPrice: MutableState<String>,
    offerExpanded: MutableState<Boolean>,
    deviceExpanded: MutableState<Boolean>,
    rules: MutableState<List<HubRoutingRule>>
) {
    // Lets the UI tell which rule is being deleted; it is reset to null after either outcome.
    deletingRuleId.value = rule.id
    message.value = null

    HubRoutingRepository.deleteRule(context, rule.id)
        .onSuccess {
            deleteRule.value = null

            // The form is cleared only when it holds the deleted rule, so an edit of a different
            // rule survives.
            if (editingRule.value?.id == rule.id) {
                clearForm(
                    selectedOffer = selectedOffer,
                    selectedDevice = selectedDevice,
                    customerPrice = customerPrice,
                    offerExpanded = offerExpanded,
                    deviceExpanded = deviceExpanded,
                    editingRule = editingRule
                )
            }

            // The confirmation is shown only when reloadRules returns true; otherwise no success
            // text is set here.
            if (reloadRules(context, rules, message, messageIsError)) {
                showMessage(message, messageIsError, "Routing rule deleted.")
            }
        }.onFailure {
            showMessage(message, messageIsError, it.message ?: "Unable to delete rule.", isError = true)
        }

    deletingRuleId.value = null
}
