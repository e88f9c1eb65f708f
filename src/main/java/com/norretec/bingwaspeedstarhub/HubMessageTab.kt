/*
 * Four tabs, each with a display title; IGNORED status has no tab of its own.
 */
package com.norretec.bingwaspeedstarhub

enum class HubMessageTab(val title: String) { ALL("All"), PENDING("Pending"), SENT("Sent"), MISSED("Missed") }
