/*
 * Sets a routing rule's enabled flag through HubRoutingRepository, reloads the rules into Compose
 * state, and reports the outcome through the message state.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun updateRule(
    rule: HubRoutingRule,
    context: Context,
    enabled: Boolean,
    updatingRuleId: MutableState<Long?>,
    message: MutableState<String?>,
    rules: MutableState<List<HubRoutingRule>>,
    messageIsError: MutableState<Boolean>
) {
    // Records which rule is being updated; the last line resets it after either outcome.
    updatingRuleId.value = rule.id
    message.value = null
    HubRoutingRepository.updateRule(
        context,
        rule.id,
        rule.offer.id,
        rule.device.id,
        rule.customerPrice,
        enabled
    ).onSuccess {
        // The success message appears only when reloadRules returns true.
        if (reloadRules(context, rules, message, messageIsError)) {
            showMessage(message, messageIsError, if (enabled) "Routing rule enabled." else "Routing rule disabled.")
        }
    }.onFailure {
        showMessage(message, messageIsError, it.message ?: "Unable to update rule.", true)
    }
    // Reached after either the success or the failure branch.
    updatingRuleId.value = null
}
