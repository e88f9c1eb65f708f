/*
 * Launches MainActivity with no session, since HubTestRule signs nothing in by default, and checks
 * that the sign-in form's fields and button are displayed.
 */
package com.norretec.bingwaspeedstarhub

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Ordered first so the server is running before the compose rule launches the activity.
     */
    @get:Rule(order = 0)
    val hub = HubTestRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutSessionShowsSignInForm() {
        compose.onNodeWithText("Email").assertIsDisplayed()
        compose.onNodeWithText("Password").assertIsDisplayed()
        compose.onNodeWithText("Sign in").assertIsDisplayed()
    }
}
