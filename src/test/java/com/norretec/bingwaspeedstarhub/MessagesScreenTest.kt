package com.norretec.bingwaspeedstarhub

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesScreenTest {
    @get:Rule(order = 0)
    val hub = HubTestRule(signedIn = true)

    /**
     * Order 1 makes the compose rule the inner one, so the hub rule's signed-in setup is done
     * before MainActivity is launched.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val sentSms = "QLK4ABC123 Confirmed. Ksh1,250.00 received from 254712345678 JANE WANJIRU. New Account balance is Ksh9,000.00."
    private val failedSms = "QLK4XYZ789 Confirmed. Ksh300.00 received from 254798765432 PETER OTIENO. New Account balance is Ksh9,300.00."

    @Test
    fun syncMovesForwardedSmsFromPendingToSentAndMissed() {
        HubForwardSettingsStorage.setForwardToDevice(hub.context, pairDevice(hub.context))
        HubServerStandIn.activateSubscription()
        listOf(sentSms, failedSms).forEach { body ->
            hub.context.sendBroadcast(smsReceived(body))
            compose.waitForIdle()
        }
        // Forwarded: both captured and accepted by the stand-in, so no drain writes their state later.
        hub.awaitCondition { HubSmsInboxStorage.getAll(hub.context).count { HubForwardMessageStateStorage.isServerAccepted(hub.context, it.id) } == 2 }
        // The sent SMS is picked by its transaction id and the other gets FAILED, which the app
        // files under Missed.
        completeOnDevice(hub.context) { if ("QLK4ABC123" in it.message) "SENT" else "FAILED" }

        compose.openScreen("Messages")
        compose.onNodeWithText("Pending (2)").performClick()
        compose.onNodeWithText(sentSms).assertIsDisplayed()
        compose.onNodeWithText("Sync").performClick()
        // Both local states change in this one sync, so the count reads 2.
        compose.awaitText("Sync complete: 2 updated.")
        compose.onNodeWithText("Pending (0)").performClick()
        compose.onNodeWithText("No pending messages.").assertIsDisplayed()
        compose.onNodeWithText("Sent (1)").performClick()
        compose.onNodeWithText(sentSms).assertIsDisplayed()
        compose.onNodeWithText(failedSms).assertDoesNotExist()
        compose.onNodeWithText("Missed (1)").performClick()
        compose.onNodeWithText(failedSms).assertIsDisplayed()
    }
}

/** The device side: claims each waiting message given a status and completes it with that status. */
internal fun completeOnDevice(context: Context, status: (HubForwardMessageItem) -> String?) = runBlocking {
    val bearer = HubAuthSessionStorage.getBearerToken(context)!!
    HubApiClient.api.getDeviceForwardMessages(bearer, "device-id").body()!!.messages.filter { status(it) != null }.forEach {
        val token = HubApiClient.api.claimForwardMessage(bearer, "device-id", it.id).body()!!.claimToken
        HubApiClient.api.completeForwardMessage(bearer, token, "device-id", it.id, HubForwardMessageCompleteRequest(status(it)!!))
    }
}
