/*
 * Exercises the storage and background processing behind SMS capture: HubMpesaParser, the incoming
 * queue, the SMS inbox and both queue processors, all with a signed-in session. Text flows from an
 * SMS into a parsed transaction, then into the queue or inbox, then out through a processor drain
 * to HubServerStandIn, which records what arrived. The processors work on background threads, so
 * tests poll with awaitCondition or wait for the processor's log lines instead of asserting right
 * after a call. Several tests write raw SharedPreferences JSON to create states the public API
 * would not.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HubQueueRulesTest {
    @get:Rule
    val hub = HubTestRule(signedIn = true)

    private val context get() = hub.context
    /**
     * Ksh1,250.00 has zero cents; the cases below alter one part of this text each to reach each
     * refusal.
     */
    private val business = "QLK4ABC123 Confirmed. Ksh1,250.00 received from 254712345678 JANE WANJIRU. " +
        "New Account balance is Ksh9,000.00. Transaction cost, Ksh0.00."

    @Test
    fun parserReadsBusinessPaymentsAndRejectsOthers() {
        // "1,250.00" parses to 1250: the thousands comma is dropped, and the cents must be zero.
        assertEquals(
            HubMpesaParser.ParsedTransaction("QLK4ABC123", "254712345678", "JANE WANJIRU", 1250, business),
            HubMpesaParser.parse(business)
        )
        // The lower-case id is upper-cased, the masked phone keeps its "+" and "***", and the " -
        // " separator and double space are dropped from the name.
        val masked = HubMpesaParser.parse("qlk4abc124 Confirmed.\nKsh40.00 received from +254712***678 - JOHN  OTIENO.")!!
        assertEquals(
            listOf("QLK4ABC124", "+254712***678", "JOHN OTIENO", 40),
            listOf(masked.transactionId, masked.phoneNumber, masked.customerName, masked.amount)
        )
        // Each variant breaks one rule: wrong direction, not confirmed, no leading transaction id,
        // non-zero cents, no sender. Each must parse to null, and the input serves as the
        // assertion message.
        listOf(
            business.replace("received from", "sent to"),
            business.replace("Confirmed", "Pending"),
            business.removePrefix("QLK4ABC123 "),
            business.replace("1,250.00", "1,250.50"),
            business.replace("254712345678 JANE WANJIRU", "")
        ).forEach { assertNull(it, HubMpesaParser.parse(it)) }
    }

    @Test
    fun queueStoresEachKeyOnceRemovesByKeyAndNeverOverwritesUnreadableData() {
        val prefs = context.getSharedPreferences("speedstar_hub_incoming_queue", Context.MODE_PRIVATE)
        val item = HubQueuedIncoming("MPESA_SMS:A", "A", "254712345678", "JANE", 100, "raw")
        assertTrue(HubIncomingQueueStorage.add(context, item))
        // Adding an existing key returns true but neither duplicates nor replaces it: first()
        // below still equals the original with amount 100.
        assertTrue(HubIncomingQueueStorage.add(context, item.copy(amount = 999)))
        assertTrue(HubIncomingQueueStorage.add(context, item.copy(key = "MPESA_SMS:B", transactionId = "B")))
        assertEquals(2, JSONArray(prefs.getString("items", null)).length())
        assertEquals(item, HubIncomingQueueStorage.first(context))
        // The key is trimmed before matching.
        assertTrue(HubIncomingQueueStorage.remove(context, " MPESA_SMS:A "))
        assertEquals("B", HubIncomingQueueStorage.first(context)?.transactionId)

        // With corrupt JSON stored, add and remove both return false and leave the string as it
        // was, so unreadable data is never replaced by a new list.
        prefs.edit().putString("items", "[{broken").commit()
        assertFalse(HubIncomingQueueStorage.add(context, item))
        assertFalse(HubIncomingQueueStorage.remove(context, "MPESA_SMS:B"))
        assertEquals("[{broken", prefs.getString("items", null))
    }

    @Test
    fun inboxKeepsOneCopyOfABroadcastRepeatedWithinFiveSeconds() {
        val first = HubSmsInboxStorage.add(context, "MPESA", business, 10_000L)!!
        // Same trimmed sender and body at 14,999 ms, 4,999 after the first, returns the existing
        // entry; at 15,000, exactly 5,000 later, a new one is stored, so the window excludes its
        // end.
        assertEquals(first.id, HubSmsInboxStorage.add(context, " MPESA ", business, 14_999L)?.id)
        assertNotEquals(first.id, HubSmsInboxStorage.add(context, "MPESA", business, 15_000L)?.id)
        assertEquals(2, HubSmsInboxStorage.count(context))
    }

    @Test
    fun forwardProcessorIgnoresOrForwardsAndStopsAtFirstFailure() {
        val ignored = HubSmsInboxStorage.add(context, "MPESA", "first", 1_000L)!!
        HubForwardMessageProcessor.process(context)
        // With no subscription and no paired device, a pass marks the message IGNORED.
        hub.awaitCondition { HubForwardMessageStateStorage.getStatus(context, ignored.id) == HubLocalForwardStatus.IGNORED }

        HubServerStandIn.activateSubscription()
        assertTrue(HubForwardSettingsStorage.setForwardToDevice(context, pairDevice(context, "speedstar-1")))
        // An older stored message the HUB cannot take (blank body) fails first and blocks the pass.
        val inbox = context.getSharedPreferences("speedstar_hub_sms_inbox", Context.MODE_PRIVATE)
        // A blank-body message with receivedAt 500 is older than "second" at 2,000, so it is
        // handled first.
        val stored = JSONArray(inbox.getString("messages", null))
            .put(JSONObject().put("id", "blank").put("sender", "MPESA").put("body", " ").put("receivedAt", 500L))
        inbox.edit().putString("messages", stored.toString()).commit()
        val waiting = HubSmsInboxStorage.add(context, "MPESA", "second", 2_000L)!!
        HubForwardMessageProcessor.process(context)
        // Each pass that keeps a message logs "retained"; the count is cumulative, so the second
        // wait needs two.
        awaitRetainedLogs(1)
        // A second pass starts only after the first has ended.
        HubForwardMessageProcessor.drain(context)
        awaitRetainedLogs(2)
        assertFalse(HubForwardMessageStateStorage.isServerAccepted(context, waiting.id))
        // Nothing reached the server: the blocked pass never sent the later message.
        assertTrue(HubServerStandIn.messages().isEmpty())

        // With the blocking entry removed, the next drain forwards "second" alone.
        HubSmsInboxStorage.remove(context, "blank")
        HubForwardMessageProcessor.drain(context)
        hub.awaitCondition { HubForwardMessageStateStorage.isServerAccepted(context, waiting.id) }
        assertEquals(listOf(waiting.id), HubServerStandIn.messages().map { it.clientMessageId })
    }

    @Test
    fun pausedOrStoppedAutomationKeepsWorkStored() {
        HubServerStandIn.activateSubscription()
        val sms = HubSmsInboxStorage.add(context, "MPESA", business)!!
        for (state in listOf(HubAutomationState.PAUSED, HubAutomationState.STOPPED)) {
            HubAutomationControl.set(context, state)
            // capture stores the item in either state; the drains below must leave it queued.
            HubIncomingQueueProcessor.capture(context, HubMpesaParser.parse(business)!!)
            HubIncomingQueueProcessor.drain(context)
            HubForwardMessageProcessor.drain(context)
            // Time for a wrongly started pass to reach the stand-in.
            Thread.sleep(500)
            assertEquals("QLK4ABC123", HubIncomingQueueStorage.first(context)?.transactionId)
            assertEquals(HubLocalForwardStatus.PENDING, HubForwardMessageStateStorage.getStatus(context, sms.id))
        }
        // No drain is called after this; the test relies on the switch to RUNNING to start the
        // queued work.
        HubAutomationControl.set(context, HubAutomationState.RUNNING)
        hub.awaitCondition { HubIncomingQueueStorage.first(context) == null }
        // The same transaction was captured in both loop turns, but the queue stores one entry per
        // key, so the server gets a single 1250.
        assertEquals(listOf(1250), HubServerStandIn.transactions().map { it.amount })
    }

    private fun awaitRetainedLogs(count: Int) = hub.awaitCondition {
        ShadowLog.getLogsForTag("HubForwardProcessor").count { "retained" in it.msg } >= count
    }
}
