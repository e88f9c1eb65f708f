package com.norretec.bingwaspeedstarhub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The current choice is read back from HubForwardSettingsStorage after every change, so the screen
 * shows what was stored, not what was clicked. The stored device is named even when it is no
 * longer among the paired devices.
 */
@Composable
fun HubSettingsScreen(onLogout: () -> Unit, modifier: Modifier = Modifier) {
    val appContext = LocalContext.current.applicationContext
    var settings by remember { mutableStateOf(HubForwardSettingsStorage.get(appContext)) }
    var devices by remember { mutableStateOf<List<HubPairedDevice>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        HubDeviceRepository.getPairedDevices(appContext)
            .onSuccess { devices = it }
            .onFailure { message = it.message ?: "Unable to load paired devices." }
    }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        HubSectionCard("UNMATCHED MESSAGES") {
            val forwarding = settings.unmatchedMode == HubUnmatchedMode.FORWARD_TO_DEVICE
            Text(
                if (forwarding) "Forwarded to ${settings.selectedDeviceName ?: "a paired device"}" else "Ignored",
                color = HubText,
                fontWeight = FontWeight.Bold
            )
            HubChoiceRow("Ignore", !forwarding) {
                HubForwardSettingsStorage.setIgnore(appContext)
                settings = HubForwardSettingsStorage.get(appContext)
                message = null
            }
            devices.forEach { device ->
                HubChoiceRow("Forward to ${device.deviceName}", forwarding && settings.selectedDeviceId == device.id) {
                    message = if (HubForwardSettingsStorage.setForwardToDevice(appContext, device)) null
                    else "${device.deviceName} cannot receive forwarded messages."
                    settings = HubForwardSettingsStorage.get(appContext)
                }
            }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        HubSectionCard("ACCOUNT") {
            SubscriptionInfoRow("Username", HubAuthSessionStorage.getUsername(appContext))
            SubscriptionInfoRow("Email", HubAuthSessionStorage.getEmail(appContext))
            SubscriptionInfoRow("Role", HubAuthSessionStorage.getRole(appContext))
        }
        Button(onClick = onLogout, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text("Sign out", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun HubChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = HubGold))
        Spacer(Modifier.width(8.dp))
        Text(label, color = HubText)
    }
}
