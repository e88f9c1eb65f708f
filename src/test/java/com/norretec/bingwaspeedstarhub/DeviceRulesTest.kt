/*
 * Calls HubDeviceRepository directly and checks how it turns bad input and server errors into
 * Result failures with user-facing messages, and how a revoked token ends the stored session.
 * Tests start signed out and sign in where needed; one points HubApiClient at its own
 * MockWebServer through withServer.
 */
package com.norretec.bingwaspeedstarhub

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    @get:Rule
    val hub = HubTestRule()

    @Test
    fun blankIdIsRefusedFirstAndErrorStatusesMapToText() = runBlocking {
        // Signed out: a check made after the token lookup would answer "Login required." instead.
        assertEquals("Device ID is missing.", HubDeviceRepository.disconnectDevice(hub.context, "  ").exceptionOrNull()?.message)

        hub.signIn()
        // An unknown device yields the not-found text but leaves the session logged in, unlike the
        // expired-token case below.
        assertEquals("Device or pairing information was not found.", HubDeviceRepository.disconnectDevice(hub.context, "no-such-device").exceptionOrNull()?.message)
        assertTrue(HubAuthSessionStorage.isLoggedIn(hub.context))

        HubServerStandIn.revokeTokens()
        // Once tokens are revoked, the next call fails with the expired text and also clears the
        // local session.
        assertEquals("Your login session has expired.", HubDeviceRepository.getPairedDevices(hub.context).exceptionOrNull()?.message)
        assertFalse(HubAuthSessionStorage.isLoggedIn(hub.context))
    }

    /** The stand-in always answers a whole pairing, so a server of this test's own sends the blank one. */
    @Test
    fun incompletePairingAnswerIsRefused() = runBlocking {
        hub.signIn()
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"success":true,"pairingCode":"123456","expiresAt":"2026-12-31T10:00:00","qrPayload":" "}"""))
            hub.withServer(server) {
                assertEquals("Server returned incomplete pairing information.", HubDeviceRepository.createPairingCode(hub.context).exceptionOrNull()?.message)
            }
        }
    }
}
