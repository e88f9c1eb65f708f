/*
 * Drives MainActivity under Robolectric with a signed-in session and checks that the drawer, the
 * dashboard's automation toggle, the forward settings and the subscription payment screens render
 * and write through to stored state. HubTestRule is ordered first, so the session and server exist
 * before the compose rule launches the activity. @Before waits for the dashboard, so each test
 * starts past the session check. The private open helper adds two checks to openScreen: it waits
 * for the screen's title, then confirms that the drawer entry is selected. Each test asserts on
 * the UI and also on storage read through hub.context.
 */
package com.norretec.bingwaspeedstarhub

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    @get:Rule(order = 0)
    val hub = HubTestRule(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun awaitDashboard() = compose.awaitText("CAPTURED SMS", timeoutMs = 15_000)

    /** Chooses the drawer entry (the clickable node) and waits for the top bar's title (not clickable). */
    private fun open(title: String) {
        compose.openScreen(title)
        // A title shows twice: as the clickable drawer entry and as the non-clickable top bar
        // text. Waiting for the non-clickable one proves that navigation happened, not only that
        // the drawer is open.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(title) and !hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // filterToOne fails if more than one clickable node carries the title, so each title must
        // match exactly one drawer entry.
        compose.onAllNodesWithText(title).filterToOne(hasClickAction()).assertIsSelected()
    }

    @Test
    fun drawerReachesEveryScreen() {
        (HubScreen.entries.drop(1) + HubScreen.Dashboard).forEach { open(it.title) }
    }

    @Test
    fun dashboardPauseAndRunChangeTheStoredState() {
        // HubTestRule resets the server before each test, so no subscription status exists yet and
        // this placeholder shows.
        compose.onNodeWithText("No subscription status yet", substring = true).assertExists()
        compose.onNodeWithText("Pause").performClick()
        compose.onNodeWithText("PAUSED").assertExists()
        // The button must change HubAutomationControl's stored state, not only the label.
        assertEquals(HubAutomationState.PAUSED, HubAutomationControl.get(hub.context))
        compose.onNodeWithText("Run").performClick()
        compose.onNodeWithText("RUNNING").assertExists()
        assertEquals(HubAutomationState.RUNNING, HubAutomationControl.get(hub.context))
    }

    @Test
    fun settingsForwardToAPairedDeviceThenIgnore() {
        // Pairing before Settings opens puts the device in the list that the screen loads; the
        // name comes from the server's claim answer.
        val name = pairDevice(hub.context).deviceName
        open("Settings")
        compose.onNodeWithText(HubServerStandIn.USERNAME).assertExists()
        compose.awaitText("Forward to $name", timeoutMs = 15_000)
        compose.onNodeWithText("Forward to $name").performClick()
        compose.onNodeWithText("Forwarded to $name").assertExists()
        // "device-id" is pairDevice's default device id, stored as the selected public id.
        assertEquals("device-id", HubForwardSettingsStorage.get(hub.context).selectedDevicePublicId)

        compose.onNodeWithText("Ignore").performClick()
        compose.onNodeWithText("Ignored").assertExists()
        assertEquals(HubUnmatchedMode.IGNORE, HubForwardSettingsStorage.get(hub.context).unmatchedMode)
        // Choosing Ignore also clears the selected numeric device id.
        assertNull(HubForwardSettingsStorage.get(hub.context).selectedDeviceId)
    }

    @Test
    fun subscriptionPayEndsUnpaidAndActivationShowsActive() {
        open("Subscription")
        compose.awaitText("NOT ACTIVE", timeoutMs = 15_000)
        val pay = hasText("Pay KSh", substring = true)
        // The first tap, with the phone field empty, is refused with a prompt instead of starting
        // a payment.
        compose.onNode(pay).performScrollTo().performClick()
        compose.onNodeWithText("Enter your M-Pesa phone number.").assertExists()
        compose.onNodeWithText("M-Pesa phone number").performScrollTo().performTextInput("0712345678")
        compose.onNode(pay).performScrollTo().performClick()
        // After the failed payment the button must be enabled again so the user can retry.
        compose.awaitText("The M-Pesa payment was not completed.", timeoutMs = 30_000)
        compose.onNode(pay).assertIsEnabled()

        HubServerStandIn.activateSubscription()
        // Leaving and reopening Subscription makes the screen load again and pick up the
        // server-side activation.
        open("Dashboard")
        open("Subscription")
        // awaitText matches whole text by default, so "NOT ACTIVE" cannot satisfy this wait.
        compose.awaitText("ACTIVE", timeoutMs = 15_000)
    }
}
