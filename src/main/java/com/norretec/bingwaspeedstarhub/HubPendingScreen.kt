package com.norretec.bingwaspeedstarhub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The dispatch jobs the HUB has not finished, such as those waiting for a subscription renewal.
 * A failed refresh keeps the last list under its error text.
 */
@Composable
fun HubPendingScreen(modifier: Modifier = Modifier) {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val pending = remember { mutableStateOf(HubPendingResponse()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    suspend fun refresh() {
        loading.value = true
        HubPendingRepository.getPending(appContext)
            .onSuccess {
                pending.value = it
                error.value = null
            }
            .onFailure { error.value = it.message ?: "Unable to load Pending transactions." }
        loading.value = false
    }
    LaunchedEffect(Unit) { refresh() }

    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HubListHeader("${pending.value.count} pending", loading.value) { scope.launch { refresh() } }
        HubListStatus(loading.value, error.value, pending.value.pending.isEmpty(), "Nothing is pending.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(pending.value.pending, key = { it.jobId }) { job ->
                HubItemCard(
                    job.customerName, job.amount, job.status,
                    listOf(job.phoneNumber, "Offer: ${job.offerName}", "Device: ${job.deviceName}", "Created ${job.createdAt ?: "-"}")
                )
            }
        }
    }
}
