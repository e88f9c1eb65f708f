package com.norretec.bingwaspeedstarhub

import android.content.Context
import android.util.Log
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Hands captured SMS on to the HUB per the forward settings: each one still PENDING locally and
 * not yet accepted by the server is submitted for the selected SPEEDSTAR device, or marked IGNORED
 * when unmatched messages are ignored. Drains like HubIncomingQueueProcessor.
 */
object HubForwardMessageProcessor {
    private const val TAG = "HubForwardProcessor"

    private val draining = AtomicBoolean(false)
    private val drainRequested = AtomicBoolean(false)

    fun process(context: Context) {
        val app = context.applicationContext
        if (HubAutomationControl.get(app) == HubAutomationState.RUNNING) {
            drain(app)
        }
    }

    fun drain(context: Context) {
        val app = context.applicationContext
        drainRequested.set(true)

        // Only one drain coroutine runs at a time; later callers just leave the request flag set.
        if (!draining.compareAndSet(false, true)) return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                do {
                    drainRequested.set(false)
                    forwardMessages(app)
                } while (drainRequested.get())
            } catch (exception: Exception) {
                Log.e(TAG, "Forward-message processing failed. Messages remain stored.", exception)
            } finally {
                draining.set(false)

                if (drainRequested.get() && HubAutomationControl.get(app) == HubAutomationState.RUNNING) {
                    drain(app)
                }
            }
        }
    }

    private suspend fun forwardMessages(app: Context) {
        // The inbox stores newest first; messages are handed on in the order they arrived.
        for (sms in HubSmsInboxStorage.getAll(app).asReversed()) {
            if (HubAutomationControl.get(app) != HubAutomationState.RUNNING) return
            if (HubForwardMessageStateStorage.getStatus(app, sms.id) != HubLocalForwardStatus.PENDING) continue
            if (HubForwardMessageStateStorage.isServerAccepted(app, sms.id)) continue

            if (!HubForwardSettingsStorage.shouldForward(app)) {
                HubForwardMessageStateStorage.markIgnored(app, sms.id)
                continue
            }

            val result = HubForwardMessageRepository.submitMessage(
                context = app,
                clientMessageId = sms.id,
                sender = sms.sender,
                message = sms.body,
                deviceId = HubForwardSettingsStorage.getSelectedDeviceId(app),
                receivedAt = Instant.ofEpochMilli(sms.receivedAt).toString()
            )
            val body = result.getOrNull()
            // The first failure stops the pass, so this and later messages are retried next time.
            if (body == null || !(body.success || body.duplicate)) {
                Log.w(TAG, "Forward message retained: ${result.exceptionOrNull()?.message ?: "not accepted"}")
                return
            }
            HubForwardMessageStateStorage.markServerAccepted(app, sms.id)
        }
    }
}
