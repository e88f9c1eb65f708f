package com.norretec.bingwaspeedstarhub

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsCaptureTest {
    @get:Rule
    val hub = HubTestRule(signedIn = true)

    private val body = "QLK4ABC123 Confirmed. Ksh1,250.00 received from 254712345678 JANE WANJIRU. " +
        "New Account balance is Ksh9,000.00. Transaction cost, Ksh0.00."

    @Test
    fun broadcastSmsWaitsWhileUnpaidAndReachesHubOncePaid() {
        val context = hub.context
        hub.receiveSmsWhileUnpaid(body)
        assertEquals(body, HubSmsInboxStorage.getAll(context).single().body)
        assertEquals("QLK4ABC123", HubIncomingQueueStorage.first(context)?.transactionId)

        HubServerStandIn.activateSubscription()
        HubIncomingQueueProcessor.drain(context)
        hub.awaitCondition { HubIncomingQueueStorage.first(context) == null }
        val submitted = HubServerStandIn.transactions().single()
        // 1250 is the Ksh1,250.00 of the body as whole shillings.
        assertEquals("QLK4ABC123" to 1250, submitted.externalTransactionId to submitted.amount)
    }

    @Test
    fun paymentWordedSmsFromAPhoneNumberIsNotCaptured() {
        val context = hub.context
        context.sendBroadcast(smsReceived(body, phone = "+254712345678"))
        // Runs the receiver's pending main-thread work, so the empty checks see its outcome.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(HubSmsInboxStorage.getAll(context).isEmpty())
        assertNull(HubIncomingQueueStorage.first(context))
    }
}
