package com.norretec.bingwaspeedstarhub

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SmsCaptureTest {
    @get:Rule
    val hub = HubTestRule(signedIn = true)

    private val body = "QLK4ABC123 Confirmed. Ksh1,250.00 received from 254712345678 JANE WANJIRU. " +
        "New Account balance is Ksh9,000.00. Transaction cost, Ksh0.00."

    @Test
    fun broadcastSmsWaitsWhileUnpaidAndReachesHubOncePaid() {
        val context = hub.context
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("MPESA", body)))
            .putExtra("format", "3gpp")
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()

        // The drain's refusal is logged once its attempt is over.
        hub.awaitCondition {
            ShadowLog.getLogsForTag("HubIncomingQueue").any { "HUB subscription is inactive." in it.msg }
        }
        assertEquals(body, HubSmsInboxStorage.getAll(context).single().body)
        assertEquals("QLK4ABC123", HubIncomingQueueStorage.first(context)?.transactionId)

        HubServerStandIn.activateSubscription()
        HubIncomingQueueProcessor.drain(context)
        hub.awaitCondition { HubIncomingQueueStorage.first(context) == null }
        val submitted = HubServerStandIn.transactions().single()
        assertEquals("QLK4ABC123" to 1250, submitted.externalTransactionId to submitted.amount)
    }

    /** A single-part GSM 7-bit SMS-DELIVER PDU from an alphanumeric sender, as a phone receives it. */
    private fun deliverPdu(sender: String, text: String): ByteArray {
        val address = pack7(sender)
        val timestamp = byteArrayOf(0x62, 0x10, 0x51, 0x01, 0x03, 0x00, 0x00) // 2026-01-15 10:30:00 UTC
        return byteArrayOf(0x00, 0x04, ((sender.length * 7 + 3) / 4).toByte(), 0xD0.toByte()) + address +
            byteArrayOf(0x00, 0x00) + timestamp + byteArrayOf(text.length.toByte()) + pack7(text)
    }

    /** Packs ASCII text that is also in the GSM default alphabet into septets. */
    private fun pack7(text: String): ByteArray {
        val out = ByteArray((text.length * 7 + 7) / 8)
        text.forEachIndexed { index, char ->
            val bit = index * 7
            out[bit / 8] = (out[bit / 8].toInt() or (char.code shl (bit % 8))).toByte()
            if (bit % 8 > 1) out[bit / 8 + 1] = (out[bit / 8 + 1].toInt() or (char.code shr (8 - bit % 8))).toByte()
        }
        return out
    }
}
