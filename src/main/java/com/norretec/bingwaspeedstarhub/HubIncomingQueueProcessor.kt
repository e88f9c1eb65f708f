/*
 * Stores parsed M-Pesa transactions in a durable local queue, then submits them in queue order
 * while automation is RUNNING. capture persists each item through HubIncomingQueueStorage before
 * it starts a drain. drain allows only one IO coroutine at a time through the draining flag. A
 * drain call made while a pass is running sets drainRequested, which makes the running coroutine
 * do another pass. drainQueue submits the item at the head of the queue and removes it only after
 * the server accepts it.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object HubIncomingQueueProcessor {
    private const val TAG = "HubIncomingQueue"

    /**
     * Only the caller that flips this from false to true launches a coroutine; it stays true until
     * that coroutine's finally block.
     */
    private val draining = AtomicBoolean(false)
    /**
     * Every drain call sets this flag, so a request that cannot launch its own coroutine is picked
     * up by the one already running.
     */
    private val drainRequested = AtomicBoolean(false)

    fun capture(context: Context, parsed: HubMpesaParser.ParsedTransaction) {
        val app = context.applicationContext
        // The key is the transactionId with a fixed prefix, so capturing the same transaction
        // twice returns true without adding a second entry.
        val queued = HubIncomingQueueStorage.add(
            app,
            HubQueuedIncoming(
                key = "MPESA_SMS:${parsed.transactionId}",
                transactionId = parsed.transactionId,
                phoneNumber = parsed.phoneNumber,
                customerName = parsed.customerName,
                amount = parsed.amount,
                rawMessage = parsed.rawMessage
            )
        )

        // False means the item never reached disk, so nothing is submitted for it.
        if (!queued) {
            Log.e(TAG, "HUB transaction was NOT submitted because durable local persistence failed: ${parsed.transactionId}")
            return
        }

        // When automation is not RUNNING, the item stays queued until a later drain.
        if (HubAutomationControl.get(app) == HubAutomationState.RUNNING) {
            drain(app)
        }
    }

    fun drain(context: Context) {
        val app = context.applicationContext
        drainRequested.set(true)

        if (!draining.compareAndSet(false, true)) return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                do {
                    // The flag is cleared before the pass, so a drain call during the pass sets it
                    // again and forces another iteration.
                    drainRequested.set(false)
                    drainQueue(app)
                } while (drainRequested.get())
            } catch (exception: Exception) {
                Log.e(TAG, "Incoming HUB queue processing failed. Queued transactions were retained.", exception)
            } finally {
                // A drain call between the loop's last check and this reset fails compareAndSet,
                // so the flag is checked again below to relaunch.
                draining.set(false)

                if (drainRequested.get() && HubAutomationControl.get(app) == HubAutomationState.RUNNING) {
                    drain(app)
                }
            }
        }
    }

    private suspend fun drainQueue(app: Context) {
        // Checked before each item, so pausing automation stops the pass after the current
        // submission.
        while (HubAutomationControl.get(app) == HubAutomationState.RUNNING) {
            // Storage returns null both for an empty queue and for unreadable data, and either
            // case ends the pass.
            val item = HubIncomingQueueStorage.first(app) ?: return
            val parsed = HubMpesaParser.ParsedTransaction(
                item.transactionId,
                item.phoneNumber,
                item.customerName,
                item.amount,
                item.rawMessage
            )

            val result = HubTransactionRepository.submitMpesaTransaction(app, parsed)
            // Stopping at the first failure keeps the item at the head, so later items never
            // overtake it.
            if (result.isFailure) {
                Log.w(TAG, "Queued HUB transaction retained: ${result.exceptionOrNull()?.message ?: "submission failed"}")
                return
            }

            // If removal fails, the next drain submits the same transactionId again.
            val removed = HubIncomingQueueStorage.remove(app, item.key)
            if (!removed) {
                Log.e(
                    TAG,
                    "Server accepted HUB transaction but local queue removal could not be durably committed. Item retained for safe idempotent reconciliation: ${item.transactionId}"
                )
                return
            }

            Log.i(TAG, "Submitted queued HUB transaction: ${item.transactionId}")
        }
    }
}
