package com.norretec.bingwaspeedstarhub

import com.norretec.bingwaspeedstarhub.HubLocalForwardStatus.MISSED
import com.norretec.bingwaspeedstarhub.HubLocalForwardStatus.PENDING
import com.norretec.bingwaspeedstarhub.HubLocalForwardStatus.SENT
import com.google.gson.Gson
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
class MessageSyncRulesTest {
    @get:Rule
    val hub = HubTestRule(signedIn = true)

    /** The stand-in's paging is always exact, so a server of the test's own sends the edge cases. */
    @Test
    fun syncPagingStopsAndUnknownStatusesChangeNothing() = runBlocking {
        val context = hub.context
        val local = List(3) { HubSmsInboxStorage.add(context, "MPESA", "sms $it")!!.id }
        val server = MockWebServer()
        fun page(hasMore: Boolean, items: List<Pair<String, String>>) = server.enqueue(MockResponse().setBody(Gson().toJson(
            HubForwardMessagesResponse(true, items.mapIndexed { i, (id, status) -> HubForwardMessageItem(i + 1L, id, "MPESA", "sms", status) }, hasMore = hasMore)
        )))
        fun sync() = runBlocking { HubForwardMessageRepository.syncMessageStatuses(context).getOrThrow() }
        hub.withServer(server) {
            // Ten full pages reach the 1000-item limit, so the eleventh is not asked for by this sync.
            repeat(10) { n -> page(true, List(100) { (if (n == 0 && it == 0) local[0] else "other-$n-$it") to "SENT" }) }
            page(false, listOf(local[1] to "FAILED"))
            assertEquals(1, sync())
            assertEquals(10, server.requestCount)
            // The next sync reads that page, and its hasMore false ends it.
            assertEquals(1, sync())
            assertEquals(11, server.requestCount)
            // An empty page ends paging even when the server says there is more; an unknown status changes nothing.
            page(true, listOf(local[2] to "ARCHIVED"))
            page(true, emptyList())
            assertEquals(0, sync())
            assertEquals(13, server.requestCount)
        }
        server.shutdown()
        assertEquals(listOf(SENT, MISSED, PENDING), local.map { HubForwardMessageStateStorage.getStatus(context, it) })
    }

    @Test
    fun explicitStatusWinsOverAcceptedSetAndRemoveMakesPendingAgain() {
        val state = HubForwardMessageStateStorage
        val context = hub.context
        state.markServerAccepted(context, "a")
        assertTrue(state.isServerAccepted(context, "a"))
        assertEquals(PENDING, state.getStatus(context, "a"))
        state.markMissed(context, "a")
        assertEquals(MISSED, state.getStatus(context, "a"))
        state.markSent(context, "b")
        assertEquals(SENT, state.getStatus(context, "b"))
        assertTrue(state.remove(context, "b"))
        assertEquals(PENDING, state.getStatus(context, "b"))
        assertFalse(state.isServerAccepted(context, "b"))
    }
}
