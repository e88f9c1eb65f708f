/*
 * Keeps the incoming queue as one JSON array string in a private SharedPreferences file. Every
 * read-modify-write runs under a single lock, so concurrent add and remove calls in this process
 * cannot drop each other's changes. add appends to the end and first returns index 0, giving
 * first-in, first-out order. If any stored entry fails to parse, readStrict returns null and
 * callers skip the write, leaving the stored string unchanged. write uses commit(), and its
 * boolean result is what callers treat as confirmation that the change is durable.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object HubIncomingQueueStorage {
    private const val TAG = "HubIncomingQueueStore"
    private const val PREFS = "speedstar_hub_incoming_queue"
    private const val KEY_ITEMS = "items"
    private val lock = Any()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun add(context: Context, item: HubQueuedIncoming): Boolean {
        return synchronized(lock) {
            // Keys are trimmed here and again on read, so "A " and "A" count as the same entry.
            val key = item.key.trim()
            val transactionId = item.transactionId.trim()

            if (key.isBlank() || transactionId.isBlank()) {
                Log.e(TAG, "Incoming HUB queue rejected an item with missing durable identity.")
                return false
            }

            // Writing after a failed read would replace unreadable data with this one item, so the
            // call fails instead.
            val current = readStrict(context) ?: return false
            // A duplicate counts as success; the stored entry is kept and the new item's fields
            // are ignored.
            if (current.any { it.key == key }) return true

            val stored = item.copy(key = key, transactionId = transactionId)
            write(context, current + stored)
        }
    }

    fun first(context: Context): HubQueuedIncoming? {
        return synchronized(lock) {
            readStrict(context)?.firstOrNull()
        }
    }

    fun remove(context: Context, key: String): Boolean {
        return synchronized(lock) {
            val normalizedKey = key.trim()
            // Stored keys are never blank, so a blank key could not match any entry.
            if (normalizedKey.isBlank()) return false

            val current = readStrict(context) ?: return false
            // A key that is already absent counts as removed.
            if (current.none { it.key == normalizedKey }) return true

            write(context, current.filterNot { it.key == normalizedKey })
        }
    }

    private fun readStrict(context: Context): List<HubQueuedIncoming>? {
        // A missing preference reads as an empty array.
        val raw = prefs(context).getString(KEY_ITEMS, "[]") ?: "[]"
        return try {
            val json = JSONArray(raw)
            buildList {
                for (index in 0 until json.length()) {
                    val item = json.getJSONObject(index)
                    val key = item.getString("key").trim()
                    val transactionId = item.getString("transactionId").trim()
                    // One bad entry makes the whole read return null, which blocks add and remove
                    // for the entire queue.
                    if (key.isBlank() || transactionId.isBlank()) {
                        throw IllegalStateException("Queued transaction has missing identity.")
                    }

                    add(
                        HubQueuedIncoming(
                            key = key,
                            transactionId = transactionId,
                            phoneNumber = item.optString("phoneNumber"),
                            customerName = item.optString("customerName"),
                            amount = item.getInt("amount"),
                            rawMessage = item.getString("rawMessage")
                        )
                    )
                }
            }
        } catch (exception: Exception) {
            Log.e(TAG, "Incoming HUB queue could not be read. Existing data was preserved.", exception)
            null
        }
    }

    private fun write(context: Context, items: List<HubQueuedIncoming>): Boolean {
        return try {
            val json = JSONArray()
            items.forEach { item ->
                json.put(
                    JSONObject()
                        .put("key", item.key)
                        .put("transactionId", item.transactionId)
                        .put("phoneNumber", item.phoneNumber)
                        .put("customerName", item.customerName)
                        .put("amount", item.amount)
                        .put("rawMessage", item.rawMessage)
                )
            }

            // commit() writes synchronously and reports success, so a false result reaches
            // callers.
            val committed = prefs(context).edit().putString(KEY_ITEMS, json.toString()).commit()
            if (!committed) {
                Log.e(TAG, "Incoming HUB queue commit failed. Queue was not acknowledged as durable.")
            }
            committed
        } catch (exception: Exception) {
            Log.e(TAG, "Incoming HUB queue write failed.", exception)
            false
        }
    }
}
