package com.norretec.bingwaspeedstarhub

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Through the app's own calls: one paired SPEEDSTAR device and one transaction no rule matches. */
internal fun seedTransaction(context: Context): HubTransactionItem = runBlocking {
    HubServerStandIn.activateSubscription()
    pairDevice(context, "speedstar-01")
    val parsed = HubMpesaParser.ParsedTransaction("TXA1B2C3D4", "0712345678", "JANE WANJIKU", 77, "TXA1B2C3D4 Confirmed. Ksh77.00 received from JANE WANJIKU 0712345678.")
    HubTransactionRepository.submitMpesaTransaction(context, parsed).getOrThrow()
    HubServerStandIn.transactions().single()
}

@RunWith(RobolectricTestRunner::class)
class TransactionsScreenTest {
    @get:Rule(order = 0) val hub = HubTestRule(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun assignsATransactionToAnOfferAndADevice() {
        val transaction = seedTransaction(hub.context)
        assignOnScreen(transaction)
        compose.awaitText("Transaction assigned to SPEEDSTAR.")
        compose.awaitText(HubServerStandIn.transactions().single().status)
    }

    @Test
    fun anAssignmentWhileLapsedWaitsInPending() {
        val transaction = seedTransaction(hub.context)
        HubServerStandIn.lapseSubscription()
        assignOnScreen(transaction)
        compose.awaitText("Destination saved. Transaction is pending HUB subscription renewal.")
        compose.openScreen("Pending")
        compose.awaitText("1 pending")
        compose.onNodeWithText(transaction.customerName).assertExists()
    }

    private fun assignOnScreen(transaction: HubTransactionItem) {
        val (offer, device) = runBlocking {
            HubRoutingRepository.getOffers(hub.context).getOrThrow().first() to HubRoutingRepository.getDevices(hub.context).getOrThrow().single()
        }
        compose.openScreen("Transactions")
        compose.awaitText(transaction.customerName)
        compose.onNodeWithText(transaction.status).assertExists()
        // The form runs past the small test screen, so each control is scrolled to, as a user would.
        for (text in listOf("Assign", "Choose offer", offer.name, "Choose device", device.deviceName, "Assign")) {
            // Assign is tapped twice, once to open the form and once to submit; only the offer
            // name is matched as a substring.
            compose.onNodeWithText(text, substring = text == offer.name).performScrollTo().performClick()
        }
    }
}
