package com.norretec.bingwaspeedstarhub

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Android-side local state tracker for forwarded server messages.
 *
 * Stored in SharedPreferences as a JSON map of messageId -> status string,
 * together with a set of message IDs accepted by the server.
 */
object HubForwardMessageStateStorage {

    private const val PREFS = "speedstar_hub_forward_message_state"
    private const val KEY_MESSAGE_STATES = "message_states"
    private const val KEY_ACCEPTED_IDS = "server_accepted_message_ids"

    /**
     * Every read-modify-write of the JSON map and the ID set goes through this lock, so concurrent
     * calls in this process cannot drop each other's updates.
     */
    private val lock = Any()

    /**
     * Returns the local status of a message.
     * Defaults to PENDING if not tracked.
     */
    fun getStatus(context: Context, messageId: String): HubLocalForwardStatus {
        return synchronized(lock) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An explicit entry in the map wins over the accepted-ID set. So a message marked by
            // markServerAccepted reads PENDING even though its ID is in the set.
            val statesJson = readStates(prefs.getString(KEY_MESSAGE_STATES, null))
            val statusStr = statesJson.optString(messageId, "")
            if (statusStr.isBlank()) {
                // Fall back to the server-accepted IDs set
                val acceptedIds = prefs.getStringSet(KEY_ACCEPTED_IDS, emptySet()) ?: emptySet()
                if (acceptedIds.contains(messageId)) {
                    HubLocalForwardStatus.SENT
                } else {
                    HubLocalForwardStatus.PENDING
                }
            } else {
                // Stored names are uppercased before lookup, and an unknown name reads as PENDING
                // instead of throwing.
                runCatching {
                    HubLocalForwardStatus.valueOf(statusStr.uppercase())
                }.getOrDefault(HubLocalForwardStatus.PENDING)
            }
        }
    }

    /**
     * Sets the local status of a message.
     */
    fun setStatus(context: Context, messageId: String, status: HubLocalForwardStatus): Boolean {
        return synchronized(lock) {
            // A blank ID is rejected without writing and returns false.
            if (messageId.isBlank()) return false
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val statesJson = readStates(prefs.getString(KEY_MESSAGE_STATES, null))
            statesJson.put(messageId, status.name)
            // commit() writes synchronously and returns whether the write succeeded, which becomes
            // the result.
            prefs.edit().putString(KEY_MESSAGE_STATES, statesJson.toString()).commit()
        }
    }

    /**
     * Marks a message as PENDING.
     */
    fun markPending(context: Context, messageId: String): Boolean {
        return setStatus(context, messageId, HubLocalForwardStatus.PENDING)
    }

    /**
     * Marks a message as SENT. This also adds it to the server-accepted IDs set.
     */
    fun markSent(context: Context, messageId: String): Boolean {
        return synchronized(lock) {
            if (messageId.isBlank()) return false
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val statesJson = readStates(prefs.getString(KEY_MESSAGE_STATES, null))
            statesJson.put(messageId, HubLocalForwardStatus.SENT.name)
            // The set from getStringSet is copied before it is changed, since the instance
            // SharedPreferences returns must not be modified.
            val acceptedIds = prefs.getStringSet(KEY_ACCEPTED_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
            acceptedIds.add(messageId)
            // Both keys go in one commit, so the status map and the ID set are never saved apart.
            prefs.edit()
                .putString(KEY_MESSAGE_STATES, statesJson.toString())
                .putStringSet(KEY_ACCEPTED_IDS, acceptedIds)
                .commit()
        }
    }

    /**
     * Marks a message as MISSED.
     */
    fun markMissed(context: Context, messageId: String): Boolean {
        return setStatus(context, messageId, HubLocalForwardStatus.MISSED)
    }

    /**
     * Marks a message as IGNORED.
     */
    fun markIgnored(context: Context, messageId: String): Boolean {
        return setStatus(context, messageId, HubLocalForwardStatus.IGNORED)
    }

    /**
     * Marks a message as accepted by the server.
     * Sets the local status to PENDING.
     */
    fun markServerAccepted(context: Context, messageId: String): Boolean {
        return synchronized(lock) {
            if (messageId.isBlank()) return false
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // This is the same set markSent fills, so isServerAccepted is also true for SENT
            // messages.
            val acceptedIds = prefs.getStringSet(KEY_ACCEPTED_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
            acceptedIds.add(messageId)

            // Set local status to PENDING
            val statesJson = readStates(prefs.getString(KEY_MESSAGE_STATES, null))
            statesJson.put(messageId, HubLocalForwardStatus.PENDING.name)

            prefs.edit()
                .putStringSet(KEY_ACCEPTED_IDS, acceptedIds)
                .putString(KEY_MESSAGE_STATES, statesJson.toString())
                .commit()
        }
    }

    /**
     * Checks if a message ID has been accepted by the server.
     */
    fun isServerAccepted(context: Context, messageId: String): Boolean {
        return synchronized(lock) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val acceptedIds = prefs.getStringSet(KEY_ACCEPTED_IDS, emptySet()) ?: emptySet()
            acceptedIds.contains(messageId)
        }
    }

    /**
     * Clears server-accepted status for a message ID.
     */
    fun clearServerAccepted(context: Context, messageId: String): Boolean {
        // There is no blank-ID check here. An untracked ID still gets an explicit PENDING entry.
        return synchronized(lock) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val acceptedIds = prefs.getStringSet(KEY_ACCEPTED_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
            acceptedIds.remove(messageId)

            // Reset local status to PENDING
            val statesJson = readStates(prefs.getString(KEY_MESSAGE_STATES, null))
            statesJson.put(messageId, HubLocalForwardStatus.PENDING.name)

            prefs.edit()
                .putStringSet(KEY_ACCEPTED_IDS, acceptedIds)
                .putString(KEY_MESSAGE_STATES, statesJson.toString())
                .commit()
        }
    }

    /**
     * Removes a message from tracking entirely.
     */
    fun remove(context: Context, messageId: String): Boolean {
        return synchronized(lock) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val acceptedIds = prefs.getStringSet(KEY_ACCEPTED_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
            acceptedIds.remove(messageId)

            val statesJson = readStates(prefs.getString(KEY_MESSAGE_STATES, null))
            // With no entry and no set membership, getStatus then reports PENDING again.
            statesJson.remove(messageId)

            prefs.edit()
                .putStringSet(KEY_ACCEPTED_IDS, acceptedIds)
                .putString(KEY_MESSAGE_STATES, statesJson.toString())
                .commit()
        }
    }

    /**
     * Clears all tracking state.
     */
    fun clearAll(context: Context): Boolean {
        return synchronized(lock) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.edit()
                .remove(KEY_ACCEPTED_IDS)
                .remove(KEY_MESSAGE_STATES)
                .commit()
        }
    }

    private fun readStates(raw: String?): JSONObject {
        // Missing or unparseable JSON yields an empty map, and the next write replaces the stored
        // value with it.
        if (raw.isNullOrBlank()) return JSONObject()
        return runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
    }
}
