/*
 * Handles the system's incoming-SMS broadcast: it joins the message parts, keeps only texts from
 * the fixed sender id whose body the payment parser accepts, and saves them to the local inbox.
 * Only after that save succeeds is the parsed transaction handed to the incoming queue and the
 * forward processor started. Each of those two steps has its own try, so a failure in one is
 * logged and neither undoes the stored message nor stops the other.
 */
package com.norretec.bingwaspeedstarhub

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log

class HubSmsReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "HubSmsReceiver"
        // Safaricom's sender id for M-PESA confirmations; texts from any other sender are not payments.
        private const val MPESA_SENDER = "MPESA"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val appContext = context.applicationContext
        val messages = try {
            Telephony.Sms.Intents.getMessagesFromIntent(intent)
        } catch (error: Exception) {
            Log.e(TAG, "Could not read incoming SMS broadcast.", error)
            return
        }
        if (messages.isEmpty()) {
            Log.w(TAG, "SMS broadcast contained no message parts.")
            return
        }

        // A long text arrives split into several parts; the sender and time come from the first
        // part, and the bodies are joined with no separator to rebuild the full message.
        val sender = messages.firstOrNull()?.displayOriginatingAddress?.trim().orEmpty()
        val fullBody = messages.joinToString(separator = "") { it.messageBody.orEmpty() }
        if (fullBody.isBlank()) {
            Log.w(TAG, "Incoming SMS had an empty body.")
            return
        }
        val receivedAt = messages.firstOrNull()?.takeIf { it.timestampMillis > 0L }
            ?.timestampMillis ?: System.currentTimeMillis()
        // The comparison ignores case and the sender was already trimmed, so mpesa or MPESA with
        // surrounding spaces also passes.
        if (!sender.equals(MPESA_SENDER, ignoreCase = true)) {
            Log.d(TAG, "Ignoring SMS not sent by M-PESA. sender=$sender")
            return
        }

        // A parser exception is treated the same as a null result, so the text is ignored.
        val parsedTransaction = try {
            HubMpesaParser.parse(fullBody)
        } catch (error: Exception) {
            Log.e(TAG, "M-PESA parser failed unexpectedly. SMS ignored.", error)
            null
        }
        if (parsedTransaction == null) {
            Log.d(TAG, "Ignoring non-payment/non-supported SMS. sender=$sender")
            return
        }

        // Storage exceptions become null, so every failure to save stops processing before
        // anything is queued.
        val storedSms = try {
            HubSmsInboxStorage.add(appContext, sender, fullBody, receivedAt)
        } catch (error: Exception) {
            Log.e(TAG, "Unexpected failure while storing M-PESA SMS.", error)
            null
        }
        if (storedSms == null) {
            Log.e(
                TAG,
                "M-PESA SMS was NOT durably captured. Processing stopped. " +
                    "transactionId=${parsedTransaction.transactionId}"
            )
            return
        }

        Log.i(
            TAG,
            "M-PESA SMS captured. transactionId=${parsedTransaction.transactionId}, smsId=${storedSms.id}"
        )

        try {
            HubIncomingQueueProcessor.capture(appContext, parsedTransaction)
            Log.d(
                TAG,
                "M-PESA transaction handed to durable transaction queue. " +
                    "transactionId=${parsedTransaction.transactionId}"
            )
        } catch (error: Exception) {
            Log.e(
                TAG,
                "Could not queue parsed M-PESA transaction. " +
                    "transactionId=${parsedTransaction.transactionId}",
                error
            )
        }

        try {
            HubForwardMessageProcessor.process(appContext)
            Log.d(TAG, "Forward-message processor triggered. smsId=${storedSms.id}")
        } catch (error: Exception) {
            Log.e(TAG, "Forward processor could not start. M-PESA SMS remains stored.", error)
        }
    }
}
