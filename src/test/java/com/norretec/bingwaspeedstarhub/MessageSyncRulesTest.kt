package com.norretec.bingwaspeedstarhub

import com.norretec.bingwaspeedstarhub.HubLocalForwardStatus.MISSED
import com.norretec.bingwaspeedstarhub.HubLocalForwardStatus.PENDING
import com.norretec.bingwaspeedstarhub.HubLocalForwardStatus.SENT
import kotlinx.coroutines.runBlocking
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

    @Test
    fun syncReadsAtMostThousandServerItems() = runBlocking {
        val context = hub.context
        val device = pairForwardDevice(context)
        HubServerStandIn.activateSubscription()
        // Local SMS at the first, middle and last of 1001 server items: paging from either end,
        // the 1000-item limit leaves exactly one of them out.
        val local = List(3) { HubSmsInboxStorage.add(context, "MPESA", "sms $it")!!.id }
        repeat(1001) {
            val id = when (it) { 0 -> local[0]; 500 -> local[1]; 1000 -> local[2]; else -> "server-$it" }
            HubForwardMessageRepository.submitMessage(context, id, "MPESA", "sms $it", device.id).getOrThrow()
        }
        completeOnDevice(context) { if (it.clientMessageId in local) "SENT" else null }

        assertEquals(2, HubForwardMessageRepository.syncMessageStatuses(context).getOrThrow())
        assertEquals(SENT, HubForwardMessageStateStorage.getStatus(context, local[1]))
        assertEquals(2, local.count { HubForwardMessageStateStorage.getStatus(context, it) == SENT })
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
