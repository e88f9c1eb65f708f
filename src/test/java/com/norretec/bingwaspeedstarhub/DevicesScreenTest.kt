/*
 * Runs the pairing round trip through the Devices screen. The hub shows a code, the test plays the
 * device by claiming it through the API with the same bearer token, and the screen then lists the
 * device and disconnects it.
 */
package com.norretec.bingwaspeedstarhub

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevicesScreenTest {
    @get:Rule(order = 0)
    val hub = HubTestRule(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun pairClaimAndDisconnectDevice() {
        compose.openScreen("Devices")
        compose.awaitText("Pair First Device")

        compose.onNodeWithText("Pair First Device").performClick()
        compose.awaitText("Dismiss")
        compose.onNodeWithContentDescription("Pairing QR code").assertExists()
        // The node tagged "pairingCode" holds the displayed code as its first Text entry, which is
        // passed unchanged to the claim.
        val code = compose.onNodeWithTag("pairingCode").fetchSemanticsNode().config[SemanticsProperties.Text].first().text

        // The SPEEDSTAR device's side: it claims the code shown on the hub.
        val token = HubAuthSessionStorage.getBearerToken(hub.context)!!
        val claim = runBlocking { HubApiClient.api.claimHubPairing(token, HubPairingClaimRequest(code, "speedstar-test-1")) }.body()!!
        assertTrue(claim.success)
        // Once the dialog is dismissed, the claimed device's name must appear in the list.
        compose.onNodeWithText("Dismiss").performClick()
        val name = claim.device!!.deviceName
        compose.awaitText(name)

        compose.onNodeWithText("Disconnect Device").performClick()
        // The first tap opens a confirmation; "Disconnect" confirms it.
        compose.onNodeWithText("Disconnect").performClick()
        compose.awaitText("$name disconnected.")
        // With its only device gone, the screen offers first pairing again.
        compose.awaitText("Pair First Device")
    }
}
