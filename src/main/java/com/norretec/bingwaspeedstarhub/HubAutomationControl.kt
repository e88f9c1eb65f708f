/*
 * Persists the automation state in private SharedPreferences and reads it back, falling back to
 * RUNNING when nothing valid is stored. set writes only when the state actually changes. A switch
 * to RUNNING also drains HubIncomingQueueProcessor, so incoming work queued while paused or
 * stopped gets processed. Every read, including the isRunning, isPaused and isStopped checks,
 * reads preferences again, so no state is cached here.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

object HubAutomationControl {
    private const val PREFS = "speedstar_hub_automation_control"
    private const val KEY_STATE = "state"

    private val DEFAULT_STATE = HubAutomationState.RUNNING

    fun get(context: Context): HubAutomationState {
        val prefs = prefs(context)
        val raw = prefs.getString(KEY_STATE, DEFAULT_STATE.name)
        // An unknown stored value is reset to the default.
        return runCatching { HubAutomationState.valueOf(raw ?: DEFAULT_STATE.name) }
            .getOrElse {
                prefs.edit().putString(KEY_STATE, DEFAULT_STATE.name).apply()
                DEFAULT_STATE
            }
    }

    fun set(context: Context, state: HubAutomationState) {
        val appContext = context.applicationContext
        // Returning early on an unchanged state means setting RUNNING while already running does
        // not trigger another drain.
        if (get(appContext) == state) return
        prefs(appContext).edit().putString(KEY_STATE, state.name).apply()
        // Resuming processes whatever incoming work was queued meanwhile.
        if (state == HubAutomationState.RUNNING) {
            HubIncomingQueueProcessor.drain(appContext)
        }
    }

    fun isRunning(context: Context): Boolean = get(context) == HubAutomationState.RUNNING
    fun isPaused(context: Context): Boolean = get(context) == HubAutomationState.PAUSED
    fun isStopped(context: Context): Boolean = get(context) == HubAutomationState.STOPPED

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
