package com.norretec.bingwaspeedstarhub

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun HubOffersScreen(modifier: Modifier = Modifier) {
    Text("Offers", modifier = modifier)
}

/**
 * Reloads the rules list; a failure shows its text and returns false.
 */
internal suspend fun reloadRules(
    context: Context,
    rules: MutableState<List<HubRoutingRule>>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>
): Boolean {
    return loadRules(context).fold(
        onSuccess = {
            rules.value = it
            true
        },
        onFailure = {
            showMessage(message, messageIsError, it.message ?: "Unable to load routing rules.", isError = true)
            false
        }
    )
}

internal fun showMessage(
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    text: String,
    isError: Boolean = false
) {
    message.value = text
    messageIsError.value = isError
}

/**
 * Empties the form and ends an edit.
 */
internal fun clearForm(
    selectedOffer: MutableState<HubOffer?>,
    selectedDevice: MutableState<HubDevice?>,
    customerPrice: MutableState<String>,
    offerExpanded: MutableState<Boolean>,
    deviceExpanded: MutableState<Boolean>,
    editingRule: MutableState<HubRoutingRule?>
) {
    selectedOffer.value = null
    selectedDevice.value = null
    customerPrice.value = ""
    offerExpanded.value = false
    deviceExpanded.value = false
    editingRule.value = null
}
