/*
 * Fetches pending HUB transactions with the stored session token and returns them wrapped in a
 * Result. A missing token, an empty or unsuccessful body and each HTTP error class are all thrown
 * as exceptions inside one try block. The catch then turns each of them into Result.failure, with
 * a user-facing message.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

object HubPendingRepository {

    private const val DEFAULT_LIMIT = 100

    private const val MAX_LIMIT = 200

    suspend fun getPending(
        context: Context,
        limit: Int = DEFAULT_LIMIT
    ): Result<HubPendingResponse> {
        val appContext = context.applicationContext

        return try {
            // A null or whitespace-only token becomes empty, so it fails the blank check before
            // any network call is made.
            val token = HubAuthSessionStorage.getToken(appContext)
                ?.trim()
                .orEmpty()

            if (token.isBlank()) {
                throw IllegalStateException("HUB authentication session is missing.")
            }

            // Clamps the limit to 1..200, so 0 becomes 1 and 500 becomes 200.
            val safeLimit = limit.coerceIn(1, MAX_LIMIT)

            val response = HubApiClient.api.getHubPending(
                authorization = "Bearer $token",
                limit = safeLimit
            )

            if (response.isSuccessful) {
                val body = response.body()
                    ?: throw IllegalStateException(
                        "Server returned an empty Pending response."
                    )

                // A 2xx reply whose body reports success as false is still treated as a failure.
                if (!body.success) {
                    throw IllegalStateException(
                        "Server could not load Pending transactions."
                    )
                }

                return Result.success(body)
            }

            when (response.code()) {
                400 -> {
                    throw IllegalStateException("Invalid Pending request.")
                }

                401 -> {
                    // Only a 401 clears the stored session; every other error code leaves the
                    // token in place.
                    HubAuthSessionStorage.clear(appContext)

                    throw IllegalStateException(
                        "Your HUB login session has expired. Please sign in again."
                    )
                }

                403 -> {
                    throw IllegalStateException(
                        "You do not currently have access to Pending transactions."
                    )
                }

                408 -> {
                    throw IllegalStateException(
                        "The Pending request timed out. Please try again."
                    )
                }

                429 -> {
                    throw IllegalStateException(
                        "Too many requests. Please wait a moment and try again."
                    )
                }

                in 500..599 -> {
                    throw IllegalStateException(
                        "The HUB server is temporarily unavailable. Please try again."
                    )
                }

                else -> {
                    throw IllegalStateException(
                        "Unable to load Pending transactions. HTTP ${response.code()}"
                    )
                }
            }
        } catch (e: Exception) {
            // Also catches network exceptions from the Retrofit call and returns them as failures.
            Result.failure(e)
        }
    }
}
