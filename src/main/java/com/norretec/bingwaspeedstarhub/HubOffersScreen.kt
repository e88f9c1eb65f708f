package com.norretec.bingwaspeedstarhub

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Routing rules: which paired device serves an offer bought at a given customer price. Offers and
 * devices only feed the form's menus; the rules list is the one the actions reload.
 */
@Composable
fun HubOffersScreen(modifier: Modifier = Modifier) {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()

    val offers = remember { mutableStateOf<List<HubOffer>>(emptyList()) }
    val devices = remember { mutableStateOf<List<HubDevice>>(emptyList()) }
    val rules = remember { mutableStateOf<List<HubRoutingRule>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val messageIsError = remember { mutableStateOf(false) }

    val selectedOffer = remember { mutableStateOf<HubOffer?>(null) }
    val selectedDevice = remember { mutableStateOf<HubDevice?>(null) }
    val customerPrice = remember { mutableStateOf("") }
    val offerExpanded = remember { mutableStateOf(false) }
    val deviceExpanded = remember { mutableStateOf(false) }
    val editingRule = remember { mutableStateOf<HubRoutingRule?>(null) }
    val formSaving = remember { mutableStateOf(false) }

    val updatingRuleId = remember { mutableStateOf<Long?>(null) }
    val deletingRuleId = remember { mutableStateOf<Long?>(null) }
    val deleteRule = remember { mutableStateOf<HubRoutingRule?>(null) }

    LaunchedEffect(Unit) {
        // The three loads are independent, so one failing still fills the others; every failure's
        // text is kept (a 401 repeats as "Login required." afterwards, hence distinct).
        val errors = mutableListOf<String>()
        loadOffers(appContext).onSuccess { offers.value = it }
            .onFailure { errors += it.message ?: "Unable to load SPEEDSTAR offers." }
        loadDevices(appContext).onSuccess { devices.value = it }
            .onFailure { errors += it.message ?: "Unable to load SPEEDSTAR devices." }
        if (!reloadRules(appContext, rules, message, messageIsError)) errors += message.value.orEmpty()
        if (errors.isNotEmpty()) showMessage(message, messageIsError, errors.distinct().joinToString("\n"), isError = true)
        loading.value = false
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 18.dp)
    ) {
        Text("Send each offer bought at a customer price to a SPEEDSTAR device", color = HubMuted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))

        if (loading.value) {
            Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = HubCard), modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = HubGold, strokeWidth = 2.dp)
                    Spacer(Modifier.size(12.dp))
                    Text("Loading routing rules...", color = HubMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        } else {
            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = HubCard), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp)) {
                    Text(
                        if (editingRule.value == null) "New routing rule" else "Edit routing rule",
                        color = HubText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(12.dp))
                    HubPicker("Choose offer", selectedOffer.value?.let(::offerLabel), offers.value, ::offerLabel, offerExpanded, !formSaving.value) {
                        selectedOffer.value = it
                    }
                    Spacer(Modifier.height(10.dp))
                    HubPicker("Choose device", selectedDevice.value?.let(::deviceLabel), devices.value, ::deviceLabel, deviceExpanded, !formSaving.value) {
                        selectedDevice.value = it
                    }
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = customerPrice.value,
                        onValueChange = { value -> customerPrice.value = value.filter { it.isDigit() } },
                        label = { Text("Customer price (KSh)") },
                        singleLine = true,
                        enabled = !formSaving.value,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(14.dp))
                    Button(
                        onClick = {
                            val offer = selectedOffer.value ?: return@Button
                            val device = selectedDevice.value ?: return@Button
                            // Digits only, but a number past Int still fails to parse.
                            val price = customerPrice.value.toIntOrNull()
                                ?: return@Button showMessage(message, messageIsError, "Enter the customer price in whole shillings.", isError = true)
                            scope.launch {
                                saveRule(
                                    appContext, offer, device, price, formSaving, message, messageIsError, editingRule,
                                    selectedOffer, selectedDevice, customerPrice, offerExpanded, deviceExpanded, rules
                                )
                            }
                        },
                        enabled = !formSaving.value && selectedOffer.value != null && selectedDevice.value != null,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = HubGold,
                            contentColor = HubDark,
                            disabledContainerColor = HubBorder,
                            disabledContentColor = HubMuted
                        )
                    ) {
                        if (formSaving.value) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = HubDark, strokeWidth = 2.dp)
                        } else {
                            Text("Save", fontWeight = FontWeight.Bold)
                        }
                    }
                    if (editingRule.value != null) {
                        TextButton(
                            onClick = { clearForm(selectedOffer, selectedDevice, customerPrice, offerExpanded, deviceExpanded, editingRule) },
                            enabled = !formSaving.value,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Cancel edit", color = HubGold)
                        }
                    }
                }
            }

            HubMessage(message.value, messageIsError.value)

            Spacer(Modifier.height(20.dp))
            Text("Routing rules", color = HubText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            if (rules.value.isEmpty()) {
                Text("No routing rules yet.", color = HubMuted, style = MaterialTheme.typography.bodyMedium)
            }
            rules.value.forEach { rule ->
                val busy = updatingRuleId.value == rule.id || deletingRuleId.value == rule.id
                HubRuleCard(
                    rule = rule,
                    busy = busy,
                    onActiveChange = { enabled ->
                        scope.launch { updateRule(rule, appContext, enabled, updatingRuleId, message, rules, messageIsError) }
                    },
                    onEdit = {
                        selectedOffer.value = rule.offer
                        selectedDevice.value = rule.device
                        customerPrice.value = rule.customerPrice.toString()
                        editingRule.value = rule
                        message.value = null
                    },
                    onDelete = { deleteRule.value = rule }
                )
                Spacer(Modifier.height(10.dp))
            }
        }
        Spacer(Modifier.height(30.dp))
    }

    deleteRule.value?.let { rule ->
        val deleting = deletingRuleId.value == rule.id
        AlertDialog(
            onDismissRequest = { if (!deleting) deleteRule.value = null },
            containerColor = HubCard,
            title = { Text("Delete routing rule?", color = HubText) },
            text = { Text("${offerLabel(rule.offer)} at KSh ${rule.customerPrice} will no longer go to ${deviceLabel(rule.device)}.", color = HubMuted) },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            deleteRuleAndReload(
                                appContext, rule, deletingRuleId, message, messageIsError, deleteRule, editingRule,
                                selectedOffer, selectedDevice, customerPrice, offerExpanded, deviceExpanded, rules
                            )
                            // A failed delete leaves the dialog open; closing it shows the error banner.
                            deleteRule.value = null
                        }
                    },
                    enabled = !deleting
                ) { Text(if (deleting) "Deleting..." else "Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { deleteRule.value = null }, enabled = !deleting) { Text("Cancel", color = HubGold) }
            }
        )
    }
}

internal fun offerLabel(offer: HubOffer) = "${offer.name} · KSh ${offer.safaricomPrice}"

internal fun deviceLabel(device: HubDevice) = device.deviceName.ifBlank { "Device ${device.id}" }

/**
 * A button that opens a menu of options; the label stands in while nothing is chosen.
 */
@Composable
internal fun <T> HubPicker(
    label: String,
    selected: String?,
    options: List<T>,
    optionText: (T) -> String,
    expanded: MutableState<Boolean>,
    enabled: Boolean,
    onSelect: (T) -> Unit
) {
    Box {
        OutlinedButton(
            onClick = { expanded.value = true },
            enabled = enabled,
            border = BorderStroke(1.dp, HubBorder),
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(selected ?: label, color = if (selected == null) HubMuted else HubText, modifier = Modifier.weight(1f))
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            if (options.isEmpty()) {
                DropdownMenuItem(text = { Text("Nothing available") }, onClick = { expanded.value = false }, enabled = false)
            }
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionText(option)) },
                    onClick = {
                        onSelect(option)
                        expanded.value = false
                    }
                )
            }
        }
    }
}

@Composable
private fun HubRuleCard(
    rule: HubRoutingRule,
    busy: Boolean,
    onActiveChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    Card(shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, HubBorder), colors = CardDefaults.cardColors(containerColor = HubCard), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(offerLabel(rule.offer), color = HubText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Text("Customer pays KSh ${rule.customerPrice}", color = HubGold, style = MaterialTheme.typography.bodyMedium)
                    Text("To ${deviceLabel(rule.device)}", color = HubMuted, style = MaterialTheme.typography.bodySmall)
                    Text(if (rule.active) "Active" else "Disabled", color = HubMuted, style = MaterialTheme.typography.labelSmall)
                }
                if (busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = HubGold, strokeWidth = 2.dp)
                    Spacer(Modifier.size(10.dp))
                }
                Switch(
                    checked = rule.active,
                    onCheckedChange = onActiveChange,
                    enabled = !busy,
                    colors = SwitchDefaults.colors(checkedTrackColor = HubGold, checkedThumbColor = HubDark)
                )
            }
            Row {
                TextButton(onClick = onEdit, enabled = !busy) { Text("Edit", color = HubGold) }
                TextButton(onClick = onDelete, enabled = !busy) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/**
 * The success or error banner; a null or blank text hides it.
 */
@Composable
private fun HubMessage(text: String?, isError: Boolean) {
    if (text.isNullOrBlank()) return
    Spacer(Modifier.height(14.dp))
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (isError) MaterialTheme.colorScheme.errorContainer else HubBorder
    ) {
        Text(
            text,
            color = if (isError) MaterialTheme.colorScheme.onErrorContainer else HubText,
            modifier = Modifier.padding(14.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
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
