package com.norretec.bingwaspeedstarhub

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

private val ReceivedAtFormat = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm").withZone(ZoneId.systemDefault())

/**
 * Captured SMS under the HubMessageTab tabs by their local forward status. Sync pulls the
 * server's statuses into local state; the list is then re-read, since the status lives apart
 * from the inbox.
 */
@Composable
fun HubMessagesScreen(modifier: Modifier = Modifier) {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var captured by remember { mutableStateOf(readMessages(appContext)) }
    var tab by remember { mutableStateOf(HubMessageTab.ALL) }
    var syncing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var messageError by remember { mutableStateOf(false) }

    Column(modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 18.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Captured M-PESA SMS and their forward status", color = HubMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Button(
                onClick = {
                    scope.launch {
                        syncing = true
                        HubForwardMessageRepository.syncMessageStatuses(appContext)
                            .onSuccess { message = "Sync complete: $it updated."; messageError = false }
                            .onFailure { message = it.message ?: "Unable to sync messages."; messageError = true }
                        captured = readMessages(appContext)
                        syncing = false
                    }
                },
                enabled = !syncing,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = HubGold, contentColor = HubDark, disabledContainerColor = HubBorder, disabledContentColor = HubMuted)
            ) {
                if (syncing) CircularProgressIndicator(Modifier.size(18.dp), color = HubMuted, strokeWidth = 2.dp)
                else Text("Sync", fontWeight = FontWeight.Bold)
            }
        }

        if (message.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = if (messageError) MaterialTheme.colorScheme.errorContainer else HubCard) {
                Text(message, color = if (messageError) MaterialTheme.colorScheme.onErrorContainer else HubText, modifier = Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(Modifier.height(12.dp))
        ScrollableTabRow(selectedTabIndex = tab.ordinal, containerColor = HubDark, contentColor = HubGold, edgePadding = 0.dp) {
            HubMessageTab.entries.forEach { entry ->
                Tab(
                    selected = entry == tab,
                    onClick = { tab = entry },
                    text = { Text("${entry.title} (${captured.count { entry.shows(it.second) }})") },
                    unselectedContentColor = HubMuted
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        val shown = captured.filter { tab.shows(it.second) }
        if (shown.isEmpty()) {
            Text(if (tab == HubMessageTab.ALL) "No captured messages yet." else "No ${tab.title.lowercase()} messages.", color = HubMuted, style = MaterialTheme.typography.bodyMedium)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(shown, key = { it.first.id }) { (sms, status) -> HubMessageCard(sms, status) }
            }
        }
    }
}

/** The inbox (newest first, as stored) paired with each message's local status. */
private fun readMessages(context: Context): List<Pair<HubStoredSms, HubLocalForwardStatus>> =
    HubSmsInboxStorage.getAll(context).map { it to HubForwardMessageStateStorage.getStatus(context, it.id) }

/**
 * Pending, Sent and Missed share their names with HubLocalForwardStatus. IGNORED has no tab of its
 * own, so it shows only under All.
 */
private fun HubMessageTab.shows(status: HubLocalForwardStatus): Boolean =
    this == HubMessageTab.ALL || name == status.name

@Composable
private fun HubMessageCard(sms: HubStoredSms, status: HubLocalForwardStatus) {
    val statusColor = when (status) {
        HubLocalForwardStatus.PENDING -> HubGold
        HubLocalForwardStatus.SENT -> HubSuccess
        HubLocalForwardStatus.MISSED -> MaterialTheme.colorScheme.error
        HubLocalForwardStatus.IGNORED -> HubMuted
    }
    Card(shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, HubBorder), colors = CardDefaults.cardColors(containerColor = HubCard), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(sms.sender.ifBlank { "Unknown sender" }, color = HubText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                Text(status.name, color = statusColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(6.dp))
            Text(sms.body, color = HubText, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Text(ReceivedAtFormat.format(Instant.ofEpochMilli(sms.receivedAt)), color = HubMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
