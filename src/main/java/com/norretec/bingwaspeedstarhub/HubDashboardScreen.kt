package com.norretec.bingwaspeedstarhub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Reads only local state (automation, cached subscription, SMS inbox), so it shows at once and
 * offline; the values are read again each time the screen is opened.
 */
@Composable
fun HubDashboardScreen(modifier: Modifier = Modifier) {
    val appContext = LocalContext.current.applicationContext
    var automation by remember { mutableStateOf(HubAutomationControl.get(appContext)) }
    val subscription = remember { HubSubscriptionCache.get(appContext) }
    val smsCount = remember { HubSmsInboxStorage.count(appContext) }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        HubSectionCard("AUTOMATION") {
            Text(automation.name, color = HubGold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("Run" to HubAutomationState.RUNNING, "Pause" to HubAutomationState.PAUSED, "Stop" to HubAutomationState.STOPPED)
                    .forEach { (label, state) ->
                        Button(
                            onClick = {
                                // set drains the queue when entering RUNNING; the state is re-read so
                                // the screen shows what was stored.
                                HubAutomationControl.set(appContext, state)
                                automation = HubAutomationControl.get(appContext)
                            },
                            enabled = automation != state,
                            modifier = Modifier.weight(1f)
                        ) { Text(label) }
                    }
            }
        }
        HubSectionCard("SUBSCRIPTION") {
            if (subscription == null) {
                Text("No subscription status yet. Open Subscription to load it.", color = HubMuted)
            } else {
                SubscriptionInfoRow("Status", if (subscription.active) "Active" else "Inactive")
                SubscriptionInfoRow("Plan", subscription.plan.ifBlank { "-" })
                SubscriptionInfoRow("Expires", subscription.expiresAt ?: "-")
            }
        }
        HubSectionCard("CAPTURED SMS") {
            Text("$smsCount", color = HubText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }
    }
}

/** The card look of HubSubscriptionScreen, with a small caption, shared by Dashboard and Settings. */
@Composable
internal fun HubSectionCard(caption: String, content: @Composable () -> Unit) {
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = HubCard), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(caption, color = HubMuted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            content()
        }
    }
}
