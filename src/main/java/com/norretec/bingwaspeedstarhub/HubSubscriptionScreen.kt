/*
 * Shows the user's subscription status, lists the plans that can be bought and takes an M-Pesa
 * phone number to pay for the selected plan. All screen state lives in MutableState holders
 * remembered in HubSubscriptionScreen. Those holders are passed by reference into
 * refreshSubscription and startPayment, whose writes trigger recomposition. A LaunchedEffect loads
 * status and plans on entry. Paying launches a coroutine that starts the payment and waits for
 * confirmation through HubSubscriptionRepository, then reloads the status and drains the incoming
 * and forward queues.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * Shared palette: the public and internal colors can be used elsewhere in the module, while
 * HubCardSoft stays private to this screen and backs both the selected plan card and the non-error
 * message box.
 */
val HubGold = Color(0xFFFFC107)
internal val HubDark = Color(0xFF07111F)
internal val HubCard = Color(0xFF10233D)
private val HubCardSoft = Color(0xFF142A47)
val HubText = Color(0xFFF4F7FB)
val HubMuted = Color(0xFFAEBBCB)
internal val HubSuccess = Color(0xFF4CAF50)
internal val HubBorder = Color(0xFF33475F)

/**
 * Plain remember is used rather than rememberSaveable, so the selection, the typed phone number
 * and the message survive recomposition but reset if the screen leaves composition or the activity
 * is recreated.
 */
@Composable
fun HubSubscriptionScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The application context, not the composable's context, is handed to the repository and queue
    // processors, including from the payment coroutine.
    val appContext = context.applicationContext
    // This scope is cancelled when the screen leaves composition, which also cancels an in-flight
    // payment wait; startPayment's finally block still resets paymentRunning in that case.
    val scope = rememberCoroutineScope()

    // Stays null until the first successful load; SubscriptionStatusCard treats null as not
    // active.
    val subscription = remember { mutableStateOf<HubSubscriptionStatus?>(null) }
    // Keyed by plan key; the map's iteration order decides the order of the cards and which key is
    // selected by default.
    val plans = remember { mutableStateOf<Map<String, HubSubscriptionPlan>>(emptyMap()) }
    // Starts true so the first frame shows spinners instead of the "No subscription plans
    // available." card before the LaunchedEffect has run.
    val loading = remember { mutableStateOf(true) }
    val paymentRunning = remember { mutableStateOf(false) }
    val selectedPlan = remember { mutableStateOf<String?>(null) }
    val phone = remember { mutableStateOf("") }
    // Any non-blank text is shown below the payment card, and messageError picks error or normal
    // colors for it.
    val message = remember { mutableStateOf("") }
    val messageError = remember { mutableStateOf(false) }

    // With Unit as key this runs once each time the screen enters composition, not on
    // recomposition; the only other reload is the one after a confirmed payment.
    LaunchedEffect(Unit) {
        refreshSubscription(appContext, loading, subscription, plans, selectedPlan, message, messageError)
    }

    // imePadding lifts the scrolling content above the keyboard so the phone field and pay button
    // stay reachable while typing.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 18.dp)
    ) {
        Text("Subscription", color = HubText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(4.dp))
        Text("Manage your SPEEDSTAR HUB access", color = HubMuted, style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(20.dp))
        SubscriptionStatusCard(loading = loading.value, subscription = subscription.value)

        Spacer(Modifier.height(24.dp))
        Text("Choose a plan", color = HubText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text("Select the subscription that works for you.", color = HubMuted, style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(12.dp))
        // Three cases: a spinner while loading, an empty-state card when no plans are known
        // (including after a failed first load, since a failure leaves the map unchanged),
        // otherwise one card per plan.
        if (loading.value) {
            Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = HubCard), modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = HubGold, strokeWidth = 2.dp)
                    Spacer(Modifier.size(12.dp))
                    Text("Loading plans...", color = HubMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        } else if (plans.value.isEmpty()) {
            Card(shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, HubBorder), colors = CardDefaults.cardColors(containerColor = HubCard), modifier = Modifier.fillMaxWidth()) {
                Text("No subscription plans available.", color = HubMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(18.dp))
            }
        } else {
            // Picking a card clears any earlier message, so a previous error does not linger next
            // to the new choice.
            plans.value.forEach { plan ->
                val isSelected = selectedPlan.value == plan.key
                HubPlanCard(
                    title = formatPlanName(plan.key),
                    price = "KSh ${plan.value.amount}",
                    description = formatPlanDuration(plan.value.days),
                    selected = isSelected,
                    enabled = !paymentRunning.value,
                    onClick = {
                        selectedPlan.value = plan.key
                        message.value = ""; messageError.value = false
                    }
                )
                Spacer(Modifier.height(10.dp))
            }
        }

        Spacer(Modifier.height(14.dp))
        Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = HubCard), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp)) {
                Text("Pay with M-Pesa", color = HubText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text("Enter the number that should receive the M-Pesa payment prompt.", color = HubMuted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(16.dp))

                // The phone number is passed to the repository exactly as typed; the only check in
                // this file is startPayment's blank test.
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { phone.value = it },
                    label = { Text("M-Pesa phone number") },
                    placeholder = { Text("07XXXXXXXX") },
                    singleLine = true,
                    enabled = !paymentRunning.value,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        startPayment(scope, paymentRunning, selectedPlan, message, messageError, phone, appContext, loading, subscription, plans)
                    }),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = HubText,
                        unfocusedTextColor = HubText,
                        disabledTextColor = HubMuted,
                        cursorColor = HubGold,
                        focusedBorderColor = HubGold,
                        unfocusedBorderColor = HubBorder,
                        disabledBorderColor = HubBorder,
                        focusedLabelColor = HubGold,
                        unfocusedLabelColor = HubMuted
                    )
                )

                Spacer(Modifier.height(14.dp))

                // The Done key bypasses this enabled condition, which is why startPayment repeats
                // the running, plan and phone checks itself.
                Button(
                    onClick = { startPayment(scope, paymentRunning, selectedPlan, message, messageError, phone, appContext, loading, subscription, plans) },
                    enabled = !paymentRunning.value && selectedPlan.value != null && plans.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = HubGold,
                        contentColor = HubDark,
                        disabledContainerColor = HubBorder,
                        disabledContentColor = HubMuted
                    )
                ) {
                    if (paymentRunning.value) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = HubDark, strokeWidth = 2.dp)
                        Spacer(Modifier.size(10.dp))
                        Text("Waiting for M-Pesa...", fontWeight = FontWeight.Bold)
                    } else {
                        // The lookup can yield null if the selected key is missing from the map,
                        // in which case the label falls back to the text without an amount.
                        val plan = selectedPlan.value?.let { plans.value[it] }
                        val label = if (plan != null) "Pay KSh ${plan.amount} with M-Pesa" else "Pay with M-Pesa"
                        Text(label, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Nothing is rendered for an empty or whitespace-only message, so clearing message.value
        // removes the box entirely.
        if (message.value.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = if (messageError.value) MaterialTheme.colorScheme.errorContainer else HubCardSoft
            ) {
                Text(
                    message.value,
                    color = if (messageError.value) MaterialTheme.colorScheme.onErrorContainer else HubText,
                    modifier = Modifier.padding(14.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Reloads status and plans and writes the results into the caller's state holders. On failure the
 * previous subscription and plans are kept, so older data stays on screen next to the error text.
 * loading brackets the call so both cards show spinners while it runs.
 */
private suspend fun refreshSubscription(
    context: Context,
    loading: MutableState<Boolean>,
    subscription: MutableState<HubSubscriptionStatus?>,
    plans: MutableState<Map<String, HubSubscriptionPlan>>,
    selectedPlan: MutableState<String?>,
    message: MutableState<String>,
    messageError: MutableState<Boolean>
) {
    loading.value = true
    val result = HubSubscriptionRepository.getSubscription(context)
    result.onSuccess { status ->
        subscription.value = status.subscription
        plans.value = status.plans
        // Keeps the current choice if it is still offered, otherwise falls back to the first key.
        // For example, with plans {weekly, monthly}, a selection of "monthly" stays and a
        // selection of "daily" becomes "weekly"; an empty map yields null, which disables the pay
        // button.
        selectedPlan.value = selectedPlan.value?.takeIf { status.plans.containsKey(it) } ?: status.plans.keys.firstOrNull()
        message.value = ""
        messageError.value = false
    }.onFailure {
        // The exception's own message is preferred, and the fallback is used only when it has
        // none.
        message.value = it.message ?: "Unable to load subscription."
        messageError.value = true
    }
    loading.value = false
}

/**
 * Validation runs synchronously on the caller's thread; only the network work runs inside the
 * launched coroutine.
 */
private fun startPayment(
    scope: CoroutineScope,
    paymentRunning: MutableState<Boolean>,
    selectedPlan: MutableState<String?>,
    message: MutableState<String>,
    messageError: MutableState<Boolean>,
    phone: MutableState<String>,
    appContext: Context,
    loading: MutableState<Boolean>,
    subscription: MutableState<HubSubscriptionStatus?>,
    plans: MutableState<Map<String, HubSubscriptionPlan>>
) {
    if (paymentRunning.value) return
    // orEmpty turns a null selection into "", so one blank test covers both "nothing selected" and
    // "no plans loaded".
    val plan = selectedPlan.value.orEmpty()
    if (plan.isBlank()) {
        message.value = "Subscription plans are unavailable. Connect to the internet and refresh."
        messageError.value = true
        return
    }
    if (phone.value.isBlank()) {
        message.value = "Enter your M-Pesa phone number."
        messageError.value = true
        return
    }
    // Validation errors above return before launching, so paymentRunning never flips for input
    // that was rejected. It is set before launching, so a second tap before the coroutine starts
    // is stopped by the check above. While it is true, the plan cards, phone field and pay button
    // are all disabled, so the plan and phone cannot change mid-payment.
    paymentRunning.value = true
    scope.launch {
        // The status text is set inside the coroutine, so it appears only once the launch actually
        // runs.
        message.value = "Sending M-Pesa prompt..."
        messageError.value = false
        try {
            // plan was captured before launch, while phone is read here; both are stable because
            // the field and cards are disabled while paymentRunning is true.
            val start = HubSubscriptionRepository.startPayment(appContext, plan, phone.value)
            start.onSuccess { payment ->
                message.value = "M-Pesa prompt sent. Complete payment on your phone."
                messageError.value = false
                // Suspends until the repository reports a final result for the paymentId returned
                // by the start call.
                val poll = HubSubscriptionRepository.waitForPayment(appContext, payment.paymentId)
                poll.onSuccess {
                    val success = "Payment successful. HUB is active."
                    message.value = success
                    messageError.value = false
                    // The subscription and plans are reloaded before the queues are drained, so
                    // the status card already shows the new state when draining begins. A failed
                    // reload replaces the success text with its own error; a successful one clears
                    // the message, so the success text is shown again.
                    refreshSubscription(appContext, loading, subscription, plans, selectedPlan, message, messageError)
                    if (!messageError.value) message.value = success
                    // Payment confirmed: drain the queued incoming and forward messages.
                    HubIncomingQueueProcessor.drain(appContext)
                    // Forward messages are drained after incoming ones, and both only after the
                    // status reload has finished.
                    HubForwardMessageProcessor.drain(appContext)
                }
                // A failed or unconfirmed poll skips the reload, so the status card keeps showing
                // the state from before the payment.
                poll.onFailure {
                    message.value = it.message ?: "Unable to confirm payment."
                    messageError.value = true
                }
            }.onFailure {
                message.value = it.message ?: "Unable to start payment."
                messageError.value = true
            }
        } finally {
            // Runs on success, failure, exception or cancellation, so the controls are always
            // re-enabled when the coroutine ends.
            paymentRunning.value = false
        }
    }
}

/**
 * Counts as active only when a subscription exists and its active flag is true. While loading, the
 * card shows a spinner and hides the colored dot and the detail rows, and the details appear only
 * for an active subscription.
 */
@Composable
private fun SubscriptionStatusCard(loading: Boolean, subscription: HubSubscriptionStatus?) {
    val active = subscription?.active == true
    // A green translucent border marks an active subscription; otherwise the card uses the
    // ordinary border color.
    Card(shape = RoundedCornerShape(22.dp), border = BorderStroke(1.dp, if (active) HubSuccess.copy(alpha = 0.55f) else HubBorder), colors = CardDefaults.cardColors(containerColor = HubCard), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("CURRENT STATUS", color = HubMuted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(7.dp))
                    if (loading) CircularProgressIndicator(Modifier.size(24.dp), color = HubGold, strokeWidth = 2.dp)
                    else Text(if (active) "ACTIVE" else "NOT ACTIVE", color = if (active) HubSuccess else MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                }
                if (!loading) Box(Modifier.size(42.dp), contentAlignment = Alignment.Center) {
                    Surface(Modifier.size(14.dp), shape = CircleShape, color = if (active) HubSuccess else MaterialTheme.colorScheme.error) {}
                }
            }

            if (!loading && active) {
                Spacer(Modifier.height(16.dp))
                // A null subscription, a null plan or a blank plan all display as "-".
                SubscriptionInfoRow("Plan", subscription?.plan?.ifBlank { "-" } ?: "-")
                Spacer(Modifier.height(8.dp))
                // A missing subscription or amount is shown as "KSh 0".
                SubscriptionInfoRow("Paid", "KSh ${subscription?.amount ?: 0}")
                Spacer(Modifier.height(8.dp))
                // Formatting goes through formatHubDate, so a missing expiry appears as "-".
                SubscriptionInfoRow("Expires", formatHubDate(subscription?.expiresAt))
            }
        }
    }
}

/**
 * Label on the left in muted color, value pushed to the right edge by SpaceBetween.
 */
@Composable
internal fun SubscriptionInfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = HubMuted, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = HubText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Passing enabled=false to the clickable Card blocks clicks while a payment runs. Selection is
 * shown three ways: the softer background, a 2dp gold border instead of 1dp, and the SELECTED tag
 * under the price.
 */
@Composable
private fun HubPlanCard(title: String, price: String, description: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Card(onClick = onClick, enabled = enabled, shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = if (selected) HubCardSoft else HubCard), border = if (selected) BorderStroke(2.dp, HubGold) else BorderStroke(1.dp, HubBorder), modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(17.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = HubText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(3.dp))
                Text(description, color = HubMuted, style = MaterialTheme.typography.bodySmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(price, color = HubGold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                if (selected) {
                    Spacer(Modifier.height(4.dp))
                    Text("SELECTED", color = HubGold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Trims and lowercases, then capitalises only the first character. For example, "  MONTHLY "
 * becomes "monthly" and then "Monthly", "two_weeks" becomes "Two_weeks", and a blank key becomes
 * "Plan".
 */
private fun formatPlanName(key: String): String {
    val clean = key.trim().lowercase()
    // This check also keeps the substring calls from failing on an empty string.
    if (clean.isBlank()) return "Plan"
    return clean.substring(0, 1).uppercase() + clean.substring(1)
}

/**
 * Zero or negative days give the generic text, so a plan without a usable duration still gets a
 * description; 1 gives "1 day" and 30 gives "30 days".
 */
private fun formatPlanDuration(days: Int): String {
    return when {
        days <= 0 -> "Subscription access"
        days == 1 -> "1 day"
        else -> "$days days"
    }
}

/**
 * Null or blank input gives "-". Otherwise every "T" becomes a space and everything from the first
 * "." onward is dropped, so a time part like T12:30:45.500Z ends up as " 12:30:45". A value
 * without "." keeps any zone suffix.
 */
private fun formatHubDate(value: String?): String {
    if (value.isNullOrBlank()) return "-"
    return value.replace("T", " ").substringBefore(".")
}
