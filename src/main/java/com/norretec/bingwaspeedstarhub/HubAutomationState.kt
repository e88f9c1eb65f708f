/*
 * Lists the three automation modes; HubAutomationControl defaults to RUNNING.
 */
package com.norretec.bingwaspeedstarhub

enum class HubAutomationState {
    RUNNING,
    PAUSED,
    STOPPED,
}
