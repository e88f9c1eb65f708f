package com.norretec.bingwaspeedstarhub

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0)
    val hub = HubTestRule(signedIn = false)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** The real sign-in form against the HUB stand-in: a wrong password is refused, the right one opens the app. */
    @Test
    fun signInWithTheAccountReachesTheAppAndAWrongPasswordIsRefused() {
        compose.onNodeWithText("Email").performTextInput(HubServerStandIn.EMAIL)
        compose.onNodeWithText("Password").performTextInput("not-the-password")
        compose.onNodeWithText("Sign in").performClick()
        compose.awaitText("Invalid email or password.")
        // Checked after the error has shown, so a refused sign-in cannot have opened the app.
        assertTrue(compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isEmpty())

        // performTextInput adds to what is already typed, so the wrong password is cleared first.
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput(HubServerStandIn.PASSWORD)
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("Dashboard").fetchSemanticsNodes().isNotEmpty())
    }
}
