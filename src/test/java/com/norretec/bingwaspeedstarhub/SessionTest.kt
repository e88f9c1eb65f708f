package com.norretec.bingwaspeedstarhub

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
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

    private fun awaitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn() =
        runBlocking { HubAccountRepository.login(hub.context, HubServerStandIn.EMAIL, HubServerStandIn.PASSWORD).getOrThrow() }

    /** Signing in through the form is SignInTest's; this starts from a stored session. */
    @Test
    fun storedSessionOpensTheAppAndSignOutShowsTheFormWhichRefusesABlankEmail() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitText("CAPTURED SMS")
            compose.onNodeWithContentDescription("Menu").performClick()
            compose.onNodeWithText("Sign out").performScrollTo().performClick()
            awaitText("Sign in to your HUB account")
            assertFalse(HubAuthSessionStorage.isLoggedIn(hub.context))
            compose.onNodeWithText("Sign in").performClick()
            awaitText("Enter your email address.")
        }
    }

    @Test
    fun storedSessionTheServerRefusesEndsOnTheSignInForm() {
        signIn()
        HubServerStandIn.revokeTokens()
        ActivityScenario.launch(MainActivity::class.java).use { awaitText("Sign in to your HUB account") }
        assertFalse(HubAuthSessionStorage.isLoggedIn(hub.context))
    }
}
