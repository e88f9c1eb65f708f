/*
 * Loads a HUB account's transaction history and assigns one transaction to an offer and device
 * through HubApiClient.api, returning outcomes as Result values instead of throwing. Both public
 * operations read the bearer token from HubAuthSessionStorage and fail without any network call
 * when none is stored. History loading requests offset-based pages of at most PAGE_SIZE items,
 * joins them, and trims the list to an optional caller limit. HTTP error statuses are turned into
 * user-facing messages, one mapping per operation. Exceptions other than cancellation become
 * IllegalStateException failures that keep the original exception as cause.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import java.util.concurrent.CancellationException

object HubTransactionHistoryRepository {
    /**
     * Upper bound per request; with no caller limit, every page request asks for exactly this many
     * items.
     */
    private const val PAGE_SIZE = 250

    /**
     * Read through a getter on each access, so the object keeps no client reference of its own.
     */
    private val api: HubApiService
        get() = HubApiClient.api

    /**
     * Has no limit: paging continues until the server returns an empty page or one shorter than
     * requested.
     */
    suspend fun getTransactions(
        context: Context
    ): Result<HubTransactionsResponse> {
        return getTransactionsInternal(
            context = context.applicationContext,
            maximumTransactions = null
        )
    }

    suspend fun getTransactions(
        context: Context,
        limit: Int
    ): Result<HubTransactionsResponse> {
        // Zero and negative limits are reported as a failure Result rather than thrown, and no
        // request is made.
        if (limit <= 0) {
            return Result.failure(
                IllegalArgumentException(
                    "Transaction limit must be greater than zero."
                )
            )
        }

        return getTransactionsInternal(
            context = context.applicationContext,
            maximumTransactions = limit
        )
    }

    private suspend fun getTransactionsInternal(
        context: Context,
        maximumTransactions: Int?
    ): Result<HubTransactionsResponse> {
        val appContext = context.applicationContext
        // Read once and reused for every page request in the loop below.
        val token = HubAuthSessionStorage.getBearerToken(appContext)
            ?: return Result.failure(
                IllegalStateException(
                    "HUB account is not logged in."
                )
            )

        val collectedTransactions =
            mutableListOf<HubTransactionItem>()

        // Advanced by the number of items actually received, not by the requested size.
        var offset = 0

        try {
            // Pages through the history until the limit or the last page is reached.
            while (true) {
                // Null when there is no limit. Example: with limit 600 and two full pages already
                // collected (500 items), this is 100.
                val remainingCapacity =
                    maximumTransactions?.minus(collectedTransactions.size)

                if (
                    remainingCapacity != null &&
                    remainingCapacity <= 0
                ) {
                    break
                }

                // With limit 600 the requests ask for 250, 250 and then 100; with no limit every
                // request asks for 250.
                val requestLimit =
                    remainingCapacity
                        ?.let { capacity ->
                            minOf(PAGE_SIZE, capacity)
                        }
                        ?: PAGE_SIZE

                val response = api.getHubTransactions(
                    authorization = token,
                    limit = requestLimit,
                    offset = offset
                )

                // A failing page aborts the whole load, and items from earlier pages are
                // discarded.
                if (!response.isSuccessful) {
                    return Result.failure(
                        IllegalStateException(
                            transactionHistoryError(
                                statusCode = response.code()
                            )
                        )
                    )
                }

                val responseBody = response.body()
                    ?: return Result.failure(
                        IllegalStateException(
                            "Server returned an empty transaction response."
                        )
                    )

                if (!responseBody.success) {
                    return Result.failure(
                        IllegalStateException(
                            "Unable to load transactions."
                        )
                    )
                }

                val pageTransactions =
                    responseBody.transactions

                // Ends the loop even without a limit, so an empty page is what stops paging when
                // the total is an exact multiple of the page size.
                if (pageTransactions.isEmpty()) {
                    break
                }

                collectedTransactions.addAll(
                    pageTransactions
                )

                // Uses >= so paging stops even if the server returned more items than requested.
                if (
                    maximumTransactions != null &&
                    collectedTransactions.size >=
                    maximumTransactions
                ) {
                    break
                }

                // A short page counts as the last one, which saves a request. Example: pages of
                // 250 and then 30 stop after two calls with 280 items.
                if (pageTransactions.size < requestLimit) {
                    break
                }

                // Only reached after a full page, so offset grows by requestLimit in practice.
                offset += pageTransactions.size
            }

            // Trims any over-delivery; take keeps the first items in the order the server sent
            // them.
            val finalTransactions =
                if (
                    maximumTransactions != null &&
                    collectedTransactions.size > maximumTransactions
                ) {
                    collectedTransactions.take(
                        maximumTransactions
                    )
                } else {
                    collectedTransactions
                }

            // A new response is built from the collected items instead of returning any single
            // page's body.
            return Result.success(
                HubTransactionsResponse(
                    success = true,
                    transactions = finalTransactions
                )
            )
        } catch (
            error: CancellationException
        ) {
            // Rethrown so coroutine cancellation propagates instead of turning into a failure
            // Result.
            throw error
        } catch (
            error: Exception
        ) {
            // Uses the underlying exception's message when it has one, and keeps that exception as
            // the cause.
            return Result.failure(
                IllegalStateException(
                    error.message
                        ?: "Unable to connect to HUB server.",
                    error
                )
            )
        }
    }

    /**
     * IDs are checked in the order transaction, offer, device; only the first non-positive one is
     * reported, and no request is sent.
     */
    suspend fun assignTransaction(
        context: Context,
        transactionId: Long,
        offerId: Long,
        deviceId: Long
    ): Result<HubManualAssignResponse> {
        if (transactionId <= 0) {
            return Result.failure(
                IllegalArgumentException(
                    "Invalid HUB transaction."
                )
            )
        }

        if (offerId <= 0) {
            return Result.failure(
                IllegalArgumentException(
                    "Invalid SPEEDSTAR offer."
                )
            )
        }

        if (deviceId <= 0) {
            return Result.failure(
                IllegalArgumentException(
                    "Invalid SPEEDSTAR device."
                )
            )
        }

        val appContext = context.applicationContext
        val token = HubAuthSessionStorage.getBearerToken(appContext)
            ?: return Result.failure(
                IllegalStateException(
                    "HUB account is not logged in."
                )
            )

        // Sends a single request with no retry; the same error handling as the history load
        // applies.
        return try {
            val response = api.assignHubTransaction(
                authorization = token,
                transactionId = transactionId,
                request = HubManualAssignRequest(
                    offerId = offerId,
                    deviceId = deviceId
                )
            )

            if (!response.isSuccessful) {
                return Result.failure(
                    IllegalStateException(
                        assignmentError(
                            response.code()
                        )
                    )
                )
            }

            val body = response.body()
                ?: return Result.failure(
                    IllegalStateException(
                        "Server returned an empty assignment response."
                    )
                )

            // An HTTP success whose body reports success = false is still treated as a failure.
            if (!body.success) {
                return Result.failure(
                    IllegalStateException(
                        "Unable to assign this transaction."
                    )
                )
            }

            // The server's body is returned unchanged.
            Result.success(body)
        } catch (
            error: CancellationException
        ) {
            throw error
        } catch (error: Exception) {
            Result.failure(
                IllegalStateException(
                    error.message
                        ?: "Unable to connect to HUB server.",
                    error
                )
            )
        }
    }

    /**
     * Maps a failed history request's status to a message; any unlisted code keeps its number, for
     * example 418 gives "Unable to load transactions. HTTP 418".
     */
    private fun transactionHistoryError(
        statusCode: Int
    ): String {
        return when (statusCode) {
            400 ->
                "Invalid transaction history request."
            401 ->
                "Your HUB login session has expired. Please sign in again."
            403 ->
                "HUB subscription is inactive."
            408 ->
                "Transaction history request timed out."
            429 ->
                "Too many requests. Please try again shortly."
            in 500..599 ->
                "SPEEDSTAR server is temporarily unavailable."
            else ->
                "Unable to load transactions. HTTP $statusCode"
        }
    }

    /**
     * Like transactionHistoryError, but adds 404 and 409 cases for assignment, and 400 reuses the
     * generic assignment failure text.
     */
    private fun assignmentError(
        statusCode: Int
    ): String {
        return when (statusCode) {
            400 ->
                "Unable to assign this transaction."
            401 ->
                "Your HUB login session has expired. Please sign in again."
            403 ->
                "HUB subscription or device access is unavailable."
            404 ->
                "Transaction, offer or SPEEDSTAR device was not found."
            408 ->
                "Transaction assignment timed out."
            409 ->
                "This transaction cannot be assigned again."
            429 ->
                "Too many requests. Please try again shortly."
            in 500..599 ->
                "SPEEDSTAR server is temporarily unavailable."
            else ->
                "Unable to assign transaction. HTTP $statusCode"
        }
    }
}
