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
class RoutingRulesTest {
    @get:Rule
    val hub = HubTestRule(signedIn = true)

    private val repo = HubRoutingRepository
    /**
     * Null when the call succeeded.
     */
    private fun error(result: Result<*>) = result.exceptionOrNull()?.message

    @Test
    fun badValuesFailInOrderBeforeAnyRequest() = runBlocking {
        // Signed out, a request would fail with "Login required." instead.
        HubAuthSessionStorage.clear(hub.context)
        // Each call fixes one more field, so the messages show the order of the checks: offer id,
        // then device id, then price.
        assertEquals("Invalid SPEEDSTAR offer.", error(repo.createRule(hub.context, 0, 0, 0)))
        assertEquals("Invalid SPEEDSTAR device.", error(repo.createRule(hub.context, 1, 0, 0)))
        assertEquals("Customer price must be greater than zero.", error(repo.createRule(hub.context, 1, 1, 0)))
        assertEquals("Invalid routing rule.", error(repo.updateRule(hub.context, 0, 0, 0, 0, true)))
        assertEquals("Invalid routing rule.", error(repo.deleteRule(hub.context, -1)))
    }

    @Test
    fun httpFailuresMapToTextAndOnly401ClearsTheSession() = runBlocking {
        // Writes read the routing table (reads would say "Information not found."); the session stays.
        assertEquals("Device, offer or routing rule was not found.", error(repo.deleteRule(hub.context, 999)))
        assertTrue(HubAuthSessionStorage.isLoggedIn(hub.context))
        // The stand-in never fails a read but with 401, so a server of the test's own sends these.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(404))
            // The responses are used in order: the 404 answers getOffers and the 409 answers
            // getDevices.
            server.enqueue(MockResponse().setResponseCode(409))
            hub.withServer(server) {
                assertEquals("Information not found.", error(repo.getOffers(hub.context)))
                assertEquals("Request failed. HTTP 409", error(repo.getDevices(hub.context)))
            }
        }

        HubServerStandIn.revokeTokens()
        assertEquals(EXPIRED, error(repo.getRules(hub.context)))
        assertFalse(HubAuthSessionStorage.isLoggedIn(hub.context))
        // With the session gone, the next call reports Login required rather than EXPIRED.
        assertEquals("Login required.", error(repo.getOffers(hub.context)))

        hub.signIn()
        HubServerStandIn.revokeTokens()
        // Writes handle a 401 the same way as reads do.
        assertEquals(EXPIRED, error(repo.updateRule(hub.context, 999, 1, 1, 50, true)))
        assertFalse(HubAuthSessionStorage.isLoggedIn(hub.context))
    }

    private companion object {
        const val EXPIRED = "Your HUB login session has expired. Please sign in again."
    }
}
