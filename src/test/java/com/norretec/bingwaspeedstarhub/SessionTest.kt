package com.norretec.bingwaspeedstarhub

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each test launches MainActivity itself, so a session can be prepared (or refused) before the start. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule(order = 0)
    val hub = HubTestRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /** Signing in through the form is SignInTest's; this starts from a stored session. */
    @Test
    fun storedSessionOpensTheAppAndSignOutShowsTheFormWhichRefusesABlankEmail() {
        hub.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("CAPTURED SMS", timeoutMs = 15_000)
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Sign out").performScrollTo().performClick()
            compose.awaitText("Sign in to your HUB account", timeoutMs = 15_000)
            assertFalse(HubAuthSessionStorage.isLoggedIn(hub.context))
            // The email field is empty after sign-out, so this tap must bring the blank-email
            // message.
            compose.onNodeWithText("Sign in").performClick()
            compose.awaitText("Enter your email address.", timeoutMs = 15_000)
        }
    }

    @Test
    fun storedSessionTheServerRefusesEndsOnTheSignInForm() {
        hub.signIn()
        // Every issued token now gets 401, so the stored session is refused when the app starts.
        HubServerStandIn.revokeTokens()
        ActivityScenario.launch(MainActivity::class.java).use { compose.awaitText("Sign in to your HUB account", timeoutMs = 15_000) }
        assertFalse(HubAuthSessionStorage.isLoggedIn(hub.context))
    }
}
