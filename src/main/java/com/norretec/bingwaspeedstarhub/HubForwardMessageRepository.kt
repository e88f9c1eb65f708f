/*
 * Sends forwarded SMS messages to the HUB service and reads back their server-side status,
 * wrapping every outcome in a Result instead of throwing. Each call first needs a bearer token
 * from HubAuthSessionStorage; without one it fails before any network use, and an HTTP 401 reply
 * clears that stored session. syncMessageStatuses pages through getMessages, matches each returned
 * item to a local inbox entry by its client message ID, and records the server status in
 * HubForwardMessageStateStorage.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import java.util.concurrent.CancellationException

object HubForwardMessageRepository {

    /**
     * Read through a getter, so each call uses whatever HubApiClient.api holds at that moment
     * rather than a value captured once.
     */
    private val api: HubApiService
        get() = HubApiClient.api

    suspend fun submitMessage(
        context: Context,
        clientMessageId: String,
        sender: String,
        message: String,
        deviceId: Long? = null,
        receivedAt: String? = null
    ): Result<HubForwardMessageResponse> {
        val appContext = context.applicationContext

        // A missing token means nobody is logged in, so the call fails here without any request
        // being made.
        val token = HubAuthSessionStorage.getBearerToken(appContext)
            ?: return Result.failure(
                IllegalStateException("HUB account is not logged in.")
            )

        // The trimmed ID is both the one checked and the one sent, so " abc " goes out as "abc"
        // and "   " is rejected.
        val safeClientMessageId = clientMessageId.trim()

        if (safeClientMessageId.isBlank()) {
            return Result.failure(
                IllegalArgumentException("Message ID is missing.")
            )
        }

        // Only the message body is checked; sender may be empty and is sent exactly as given.
        if (message.isBlank()) {
            return Result.failure(
                IllegalArgumentException("SMS message is empty.")
            )
        }

        return try {
            val response = api.submitForwardMessage(
                authorization = token,
                request = HubForwardMessageRequest(
                    clientMessageId = safeClientMessageId,
                    sender = sender,
                    message = message,
                    deviceId = deviceId,
                    receivedAt = receivedAt
                )
            )

            val body = response.body()

            // A successful status with no body also counts as a failure, so a 204 reply ends as
            // "HUB message forwarding failed (204)."
            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                // Clearing the session on 401 makes later calls stop at the token check with "not
                // logged in" until a new login stores a token.
                if (response.code() == 401) {
                    HubAuthSessionStorage.clearSession(appContext)
                }

                Result.failure(
                    IllegalStateException(
                        when (response.code()) {
                            400 -> "Invalid HUB message."
                            401 -> "HUB login expired."
                            403 -> "HUB subscription or device access is unavailable."
                            404 -> "Selected SPEEDSTAR device was not found."
                            409 -> "HUB message state conflict."
                            else -> "HUB message forwarding failed (${response.code()})."
                        }
                    )
                )
            }
        } catch (error: CancellationException) {
            // Coroutine cancellation is rethrown so the caller's scope still stops; every other
            // error, such as a network failure, becomes a failed Result.
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    suspend fun getMessages(
        context: Context,
        status: String? = null,
        limit: Int = 100,
        offset: Int = 0
    ): Result<HubForwardMessagesResponse> {
        val appContext = context.applicationContext

        val token = HubAuthSessionStorage.getBearerToken(appContext)
            ?: return Result.failure(
                IllegalStateException("HUB account is not logged in.")
            )

        // These checks run after the token check, so a logged-out caller gets the login error even
        // when limit or offset is invalid.
        if (limit <= 0) {
            return Result.failure(
                IllegalArgumentException("Message limit must be greater than zero.")
            )
        }

        if (offset < 0) {
            return Result.failure(
                IllegalArgumentException("Message offset cannot be negative.")
            )
        }

        return try {
            // A blank or whitespace-only status becomes null, so " " asks for no filter rather
            // than an empty one.
            val response = api.getForwardMessages(
                authorization = token,
                statusFilter = status?.trim()?.ifBlank { null },
                limit = limit,
                offset = offset
            )

            val body = response.body()

            if (response.isSuccessful && body != null) {
                Result.success(body)
            } else {
                if (response.code() == 401) {
                    HubAuthSessionStorage.clearSession(appContext)
                }

                Result.failure(
                    IllegalStateException(
                        when (response.code()) {
                            401 -> "HUB login expired."
                            403 -> "HUB subscription is inactive."
                            else -> "Unable to load HUB messages (${response.code()})."
                        }
                    )
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /**
     * Returns how many local items actually changed state, not how many items the server returned.
     */
    suspend fun syncMessageStatuses(
        context: Context
    ): Result<Int> {
        val appContext = context.applicationContext

        val collectedMessages = mutableListOf<HubForwardMessageItem>()
        var offset = 0

        try {
            // Pages of 100, stopping once 1000 items have been collected.
            while (true) {
                val pageResult = getMessages(
                    context = appContext,
                    status = null,
                    limit = 100,
                    offset = offset
                )

                // Any page failure ends the whole sync, so items already collected from earlier
                // pages are not applied.
                if (pageResult.isFailure) {
                    val error = pageResult.exceptionOrNull()

                    return Result.failure(
                        error
                            ?: IllegalStateException(
                                "Unable to synchronize HUB messages."
                            )
                    )
                }

                val page = pageResult.getOrThrow()

                collectedMessages.addAll(page.messages)

                if (!page.hasMore) break
                // An empty page ends the loop even when hasMore is true, because the offset would
                // not advance and the same page would be requested again forever.
                if (page.messages.isEmpty()) break

                // Advances by the count actually returned, so a server sending 80 items per page
                // is asked for offsets 80, 160 and so on.
                offset += page.messages.size

                if (offset >= 1000) {
                    break
                }
            }

            var updatedLocalItems = 0

            collectedMessages.forEach { item ->
                val clientMessageId = item.clientMessageId.trim()

                // Items with no ID, or with no matching inbox entry, are skipped and not counted.
                if (clientMessageId.isBlank()) return@forEach

                val localItem = HubSmsInboxStorage.get(
                    context = appContext,
                    id = clientMessageId
                ) ?: return@forEach

                // The status is trimmed and upper-cased, so "sent " maps to SENT; an unrecognised
                // status leaves the local state untouched.
                val changed = when (item.status.trim().uppercase()) {
                    "PENDING",
                    "CLAIMED" -> {
                        HubForwardMessageStateStorage.markPending(
                            context = appContext,
                            messageId = localItem.id
                        )
                    }

                    "SENT" -> {
                        HubForwardMessageStateStorage.markSent(
                            context = appContext,
                            messageId = localItem.id
                        )
                    }

                    "MISSED",
                    "FAILED" -> {
                        HubForwardMessageStateStorage.markMissed(
                            context = appContext,
                            messageId = localItem.id
                        )
                    }

                    "IGNORED" -> {
                        HubForwardMessageStateStorage.markIgnored(
                            context = appContext,
                            messageId = localItem.id
                        )
                    }

                    else -> false
                }

                // Each mark call reports whether it changed anything, and only true results add to
                // the count.
                if (changed) {
                    updatedLocalItems++
                }
            }

            return Result.success(updatedLocalItems)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            return Result.failure(error)
        }
    }
}
