/*
 * Checks, without any UI, the storage and repository rules: the encrypted session token,
 * forward-settings validation, the automation state fallback and the subscription cache fallback.
 * Tests start signed out and write SharedPreferences files by name to force the bad-data paths.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first-commit rules the screens rest on, called directly. */
@RunWith(RobolectricTestRunner::class)
class HubRulesTest {
    @get:Rule
    val hub = HubTestRule()

    private fun prefs(name: String) = hub.context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun sessionTokenRoundTripsEncryptedAndAnUndecryptableOneClearsTheSession() {
        val user = HubUserAccount(7, "owner", "owner@hub.test", "OWNER")
        // The token is trimmed before saving, and getBearerToken prefixes it with "Bearer ".
        assertTrue(HubAuthSessionStorage.saveSession(hub.context, " tok-1 ", user))
        assertEquals("Bearer tok-1", HubAuthSessionStorage.getBearerToken(hub.context))
        // No stored preference value contains the plain token.
        assertFalse(prefs("speedstar_hub_auth_session").all.values.any { "tok-1" in it.toString() })

        // A stored token that cannot be decrypted makes getToken return null and clears the
        // session, so the username reads empty.
        prefs("speedstar_hub_auth_session").edit().putString("encrypted_token", "AAAA").commit()
        assertNull(HubAuthSessionStorage.getToken(hub.context))
        assertEquals("", HubAuthSessionStorage.getUsername(hub.context))
    }

    @Test
    fun forwardSettingsRefuseBadDevicesAndReadAnUnknownModeAsIgnore() {
        val device = HubPairedDevice(5, "dev-5", "Till phone", "", "", "", "", true, true, true)
        assertTrue(HubForwardSettingsStorage.setForwardToDevice(hub.context, device))
        // A zero id or a blank deviceId is refused, and the earlier selection, 5, stays.
        assertFalse(HubForwardSettingsStorage.setForwardToDevice(hub.context, device.copy(id = 0, deviceId = "dev-0")))
        assertFalse(HubForwardSettingsStorage.setForwardToDevice(hub.context, device.copy(id = 6, deviceId = " ")))
        assertEquals(5L, HubForwardSettingsStorage.getSelectedDeviceId(hub.context))

        prefs("speedstar_hub_forward_settings").edit().putString("unmatched_mode", "BOUNCE").commit()
        // An unknown stored mode reads as IGNORE, so shouldForward is false even with a device
        // selected.
        assertEquals(HubUnmatchedMode.IGNORE, HubForwardSettingsStorage.get(hub.context).unmatchedMode)
        assertFalse(HubForwardSettingsStorage.shouldForward(hub.context))
    }

    @Test
    fun unknownAutomationStateResetsToRunning() {
        prefs("speedstar_hub_automation_control").edit().putString("state", "HALTED").commit()
        assertEquals(HubAutomationState.RUNNING, HubAutomationControl.get(hub.context))
        // The unknown value also rewrites the stored string to "RUNNING".
        assertEquals("RUNNING", prefs("speedstar_hub_automation_control").getString("state", null))
    }

    @Test
    fun subscriptionFallsBackToTheCacheWhenTheRequestFailsButNotOnA401() {
        val cached = HubSubscriptionStatus(active = true, plan = "weekly", amount = 100, expiresAt = "2027-01-01T00:00:00")
        HubSubscriptionCache.save(hub.context, cached)
        hub.signIn()
        // The stand-in does not fail this call, so a server of the test's own answers 503.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(503))
            // The 503 failure still returns success, carrying the cached status.
            runBlocking { hub.withServer(server) { assertEquals(cached, HubSubscriptionRepository.getSubscription(hub.context).getOrThrow().subscription) } }
        }

        HubServerStandIn.revokeTokens()
        // After revocation the 401 gives a failure instead of the cache and clears the session.
        assertTrue(runBlocking { HubSubscriptionRepository.getSubscription(hub.context) }.isFailure)
        assertFalse(HubAuthSessionStorage.isLoggedIn(hub.context))
    }
}
