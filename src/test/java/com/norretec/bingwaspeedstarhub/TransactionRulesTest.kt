package com.norretec.bingwaspeedstarhub

import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionRulesTest {
    @get:Rule val hub = HubTestRule(signedIn = true)
    private val history = HubTransactionHistoryRepository

    /** The stand-in pages honestly, so the request sizes and an over-long page need a server of the test's own. */
    @Test
    fun pagingLimitsAndInputChecksAsSentOnTheWire() = runBlocking {
        val server = MockWebServer()
        // Each page holds size items with consecutive ids starting at from, so the ids show which
        // page an item came from.
        fun page(from: Long, size: Int) = server.enqueue(MockResponse().setBody(Gson().toJson(HubTransactionsResponse(true, (from until from + size).map { HubTransactionItem(it) }))))
        hub.withServer(server) {
            page(1, 250); page(251, 250); page(501, 100)
            // 600 is asked for as 250, 250 and then 100, the last request sized to what is still
            // missing.
            assertEquals(600, history.getTransactions(hub.context, 600).getOrThrow().transactions.size)
            page(1, 250); page(251, 60)
            // The second request asks for 50 but gets 60; only ids 1 to 300 come back, so the
            // surplus is cut.
            assertEquals((1L..300L).toList(), history.getTransactions(hub.context, 300).getOrThrow().transactions.map { it.id })
            page(1, 250); page(251, 3)
            // A page shorter than asked ends paging: 250 + 3 gives 253 with no third request.
            assertEquals(253, history.getTransactions(hub.context).getOrThrow().transactions.size)
            page(1, 250); page(251, 0)
            assertEquals(250, history.getTransactions(hub.context).getOrThrow().transactions.size)
            // These input checks send nothing: the path list below holds only the paged requests
            // and the two pending ones.
            assertEquals("Transaction limit must be greater than zero.", history.getTransactions(hub.context, 0).exceptionOrNull()?.message)
            assertEquals("Invalid HUB transaction.", history.assignTransaction(hub.context, 0, 1, 1).exceptionOrNull()?.message)
            assertEquals("Invalid SPEEDSTAR offer.", history.assignTransaction(hub.context, 1, 0, 1).exceptionOrNull()?.message)
            assertEquals("Invalid SPEEDSTAR device.", history.assignTransaction(hub.context, 1, 1, 0).exceptionOrNull()?.message)
            repeat(2) { server.enqueue(MockResponse().setBody(Gson().toJson(HubPendingResponse(true)))) }
            // The pending limit is clamped before sending: 0 goes out as 1 and 500 as 200.
            HubPendingRepository.getPending(hub.context, 0).getOrThrow()
            HubPendingRepository.getPending(hub.context, 500).getOrThrow()
        }
        val pages = listOf("250&offset=0", "250&offset=250", "100&offset=500", "250&offset=0", "50&offset=250") + List(2) { listOf("250&offset=0", "250&offset=250") }.flatten()
        // takeRequest yields the requests in arrival order, so both the sizes and their order are
        // checked.
        assertEquals(pages.map { "/api/hub-dispatch/transactions?limit=$it" } + "/api/hub-dispatch/pending?limit=1" + "/api/hub-dispatch/pending?limit=200", List(server.requestCount) { server.takeRequest().path })
        server.shutdown()
    }

    @Test
    fun serverRefusalsGiveTheirTextsAndA401OnPendingSignsOut() = runBlocking {
        val transaction = seedTransaction(hub.context)
        val offer = HubRoutingRepository.getOffers(hub.context).getOrThrow().first()
        val device = HubRoutingRepository.getDevices(hub.context).getOrThrow().single()
        assertEquals("Transaction, offer or SPEEDSTAR device was not found.", history.assignTransaction(hub.context, transaction.id + 99, offer.id, device.id).exceptionOrNull()?.message)
        history.assignTransaction(hub.context, transaction.id, offer.id, device.id).getOrThrow()
        assertEquals("This transaction cannot be assigned again.", history.assignTransaction(hub.context, transaction.id, offer.id, device.id).exceptionOrNull()?.message)
        HubServerStandIn.revokeTokens()
        val expired = "Your HUB login session has expired. Please sign in again."
        assertEquals(expired, history.getTransactions(hub.context).exceptionOrNull()?.message)
        // Both reads give the expired text after revokeTokens, and the session is gone at the end.
        assertEquals(expired, HubPendingRepository.getPending(hub.context).exceptionOrNull()?.message)
        assertFalse(HubAuthSessionStorage.isLoggedIn(hub.context))
    }
}
