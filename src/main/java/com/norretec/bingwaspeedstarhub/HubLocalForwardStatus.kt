/*
 * Enumerates the four forwarding states, from pending to sent, missed or ignored.
 */
package com.norretec.bingwaspeedstarhub

enum class HubLocalForwardStatus { PENDING, SENT, MISSED, IGNORED }
