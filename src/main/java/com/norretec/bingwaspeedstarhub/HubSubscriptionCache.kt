/*
 * Stores a single subscription status in its own shared-preferences file and reads it back. Every
 * method returns false or null instead of throwing on a storage error.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

object HubSubscriptionCache {
    private const val PREFS_NAME = "speedstar_hub_subscription_cache"
    /**
     * Set on every save and removed by clear, this flag lets get tell a saved status apart from an
     * empty file, whose other keys would all read as defaults.
     */
    private const val KEY_HAS_STATUS = "has_status"
    private const val KEY_ACTIVE = "active"
    private const val KEY_PLAN = "plan"
    private const val KEY_AMOUNT = "amount"
    private const val KEY_STARTED_AT = "started_at"
    private const val KEY_EXPIRES_AT = "expires_at"

    fun save(context: Context, subscription: HubSubscriptionStatus): Boolean {
        return try {
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HAS_STATUS, true)
                .putBoolean(KEY_ACTIVE, subscription.active)
                .putString(KEY_PLAN, subscription.plan)
                .putInt(KEY_AMOUNT, subscription.amount)
                .putString(KEY_STARTED_AT, subscription.startedAt)
                .putString(KEY_EXPIRES_AT, subscription.expiresAt)
                .commit()
        } catch (error: Exception) {
            false
        }
    }

    fun get(context: Context): HubSubscriptionStatus? {
        return try {
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Before the first save, or after clear, no status exists and null is returned rather
            // than a default inactive status.
            if (!prefs.getBoolean(KEY_HAS_STATUS, false)) return null
            HubSubscriptionStatus(
                active = prefs.getBoolean(KEY_ACTIVE, false),
                plan = prefs.getString(KEY_PLAN, "").orEmpty(),
                amount = prefs.getInt(KEY_AMOUNT, 0),
                startedAt = prefs.getString(KEY_STARTED_AT, null),
                expiresAt = prefs.getString(KEY_EXPIRES_AT, null)
            )
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Clears every key in the file, including the flag, so hasStatus then returns false.
     */
    fun clear(context: Context): Boolean {
        return try {
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()
        } catch (error: Exception) {
            false
        }
    }

    fun hasStatus(context: Context): Boolean {
        return try {
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_HAS_STATUS, false)
        } catch (error: Exception) {
            false
        }
    }
}
