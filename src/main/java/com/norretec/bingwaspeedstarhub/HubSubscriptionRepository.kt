/*
 * Fetches, caches and pays for a HUB subscription over the HTTP API, and reports every outcome as
 * a Kotlin Result instead of throwing. getSubscription reads the bearer token from
 * HubAuthSessionStorage, calls the API and saves a good subscription into HubSubscriptionCache. On
 * errors other than 401, it falls back to the cached copy. Payment takes two calls in order:
 * startPayment sends the STK request and returns a payment id, then waitForPayment polls that id
 * until it settles and refreshes the cache on success. A 401 from any public call clears the
 * stored session, and coroutine cancellation is always rethrown.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

object HubSubscriptionRepository {

    /**
     * With 30 attempts and a 2-second pause between them, waitForPayment sleeps at most 29 times,
     * about 58 seconds plus request time, before giving up.
     */
    private const val PAYMENT_POLL_ATTEMPTS = 30
    private const val PAYMENT_POLL_DELAY_MS = 2_000L

    suspend fun getSubscription(context: Context): Result<HubSubscriptionResponse> {
        val appContext =
            context.applicationContext
        // Without a stored token, the call fails before any network request is made.
        val authorization =
            HubAuthSessionStorage
                .getBearerToken(appContext)
                ?: return Result.failure(
                    IllegalStateException(
                        "Login required."
                    )
                )
        return try {
            val response =
                HubApiClient.api.getHubSubscription(
                    authorization
                )
            if (response.isSuccessful) {
                val body =
                    response.body()
                        ?: return Result.failure(
                            IllegalStateException(
                                "Empty subscription response."
                            )
                        )
                // A 2xx reply with success false is returned as a failure without touching the
                // cache, so an earlier good copy is kept and is not offered here.
                if (!body.success) {
                    return Result.failure(
                        IllegalStateException(
                            "Unable to refresh subscription."
                        )
                    )
                }
                // The cache is saved before returning so that later offline or error calls can
                // fall back to this latest subscription.
                HubSubscriptionCache.save(
                    appContext,
                    body.subscription
                )
                Result.success(body)
            } else {
                // A 401 is checked before the cache fallback so that an expired login is reported
                // and the session cleared, rather than hidden behind stale cached data.
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    HubAuthSessionStorage.clear(
                        appContext
                    )
                    return Result.failure(
                        IllegalStateException(
                            "Your HUB login session has expired. Please sign in again."
                        )
                    )
                }
                // Other HTTP errors prefer cached data. For example, a 503 with a cached
                // subscription returns success with that copy, while with no cache it fails with
                // the 5xx message from apiError.
                cachedResult(appContext)
                    ?: Result.failure(
                        IllegalStateException(
                            apiError(response.code())
                        )
                    )
            }
        } catch (
            error: CancellationException
        ) {
            // Caught before Exception so that cancelling the coroutine still propagates instead of
            // being turned into a cache fallback.
            throw error
        } catch (_: Exception) {
            // Any other exception, such as a network or parsing failure, falls back to the cache
            // the same way an HTTP error does.
            cachedResult(appContext)
                ?: Result.failure(
                    IllegalStateException(
                        "Subscription status is unavailable offline."
                    )
                )
        }
    }

    suspend fun startPayment(
        context: Context,
        plan: String,
        phoneNumber: String
    ): Result<HubSubscriptionStkResponse> {
        val appContext =
            context.applicationContext
        // Both inputs are trimmed first, so a value made only of spaces is rejected by the blank
        // checks below.
        val selectedPlan =
            plan.trim()
        val phone =
            phoneNumber.trim()

        if (selectedPlan.isBlank()) {
            return Result.failure(
                IllegalArgumentException(
                    "Select a subscription plan."
                )
            )
        }

        if (phone.isBlank()) {
            return Result.failure(
                IllegalArgumentException(
                    "Enter the M-Pesa phone number."
                )
            )
        }

        val authorization =
            HubAuthSessionStorage
                .getBearerToken(appContext)
                ?: return Result.failure(
                    IllegalStateException(
                        "Login required."
                    )
                )

        return try {
            val response =
                HubApiClient.api.startHubSubscriptionPayment(
                    authorization,
                    HubSubscriptionStkRequest(
                        plan =
                            selectedPlan,
                        phoneNumber =
                            phone
                    )
                )
            if (!response.isSuccessful) {
                // The session is cleared on 401, and apiError(401) gives the same expired-login
                // message that getSubscription uses.
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    HubAuthSessionStorage.clear(
                        appContext
                    )
                }
                return Result.failure(
                    IllegalStateException(
                        apiError(response.code())
                    )
                )
            }

            val body =
                response.body()
                    ?: return Result.failure(
                        IllegalStateException(
                            "Empty payment response."
                        )
                    )

            // The server's own message is shown when it is not blank; otherwise a generic text is
            // used.
            if (!body.success) {
                return Result.failure(
                    IllegalStateException(
                        body.message
                            .trim()
                            .ifBlank {
                                "Unable to start M-Pesa payment."
                            }
                    )
                )
            }

            // A non-positive id is rejected here because waitForPayment refuses such ids and could
            // never poll them.
            if (body.paymentId <= 0L) {
                return Result.failure(
                    IllegalStateException(
                        "Server returned an invalid payment reference."
                    )
                )
            }

            Result.success(body)
        } catch (
            error: CancellationException
        ) {
            throw error
        } catch (_: Exception) {
            // Unlike getSubscription, there is no cache fallback: a payment cannot be started
            // without reaching the server.
            Result.failure(
                IllegalStateException(
                    "Internet connection is required to start M-Pesa payment."
                )
            )
        }
    }

    suspend fun waitForPayment(
        context: Context,
        paymentId: Long
    ): Result<HubSubscriptionPaymentResponse> {
        if (paymentId <= 0L) {
            return Result.failure(
                IllegalArgumentException(
                    "Invalid payment reference."
                )
            )
        }

        val appContext =
            context.applicationContext
        val authorization =
            HubAuthSessionStorage
                .getBearerToken(appContext)
                ?: return Result.failure(
                    IllegalStateException(
                        "Login required."
                    )
                )

        // Poll until the payment settles; transient errors just wait for the next attempt.
        repeat(PAYMENT_POLL_ATTEMPTS) { attempt ->
            try {
                val response =
                    HubApiClient.api.getHubSubscriptionPayment(
                        authorization,
                        paymentId
                    )

                if (response.isSuccessful) {
                    val body =
                        response.body()

                    // Matching is case- and space-insensitive, so " success " counts as SUCCESS.
                    // Any other status, a null body or success false falls through and is polled
                    // again on the next attempt.
                    if (body != null && body.success) {
                        when (
                            body.status
                                .trim()
                                .uppercase()
                        ) {
                            "SUCCESS" -> {
                                // The cache refresh is best-effort; if it fails, the payment is
                                // still reported as successful.
                                refreshCache(appContext)
                                return Result.success(body)
                            }

                            "FAILED" -> {
                                return Result.failure(
                                    IllegalStateException(
                                        body.resultDescription
                                            .trim()
                                            .ifBlank {
                                                "M-Pesa payment failed."
                                            }
                                    )
                                )
                            }
                        }
                    }
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    HubAuthSessionStorage.clear(
                        appContext
                    )
                    return Result.failure(
                        IllegalStateException(
                            "Your HUB login session has expired. Please sign in again."
                        )
                    )
                } else if (
                    response.code() == HttpURLConnection.HTTP_BAD_REQUEST ||
                    response.code() == HttpURLConnection.HTTP_FORBIDDEN ||
                    response.code() == HttpURLConnection.HTTP_NOT_FOUND
                ) {
                    // 400, 403 and 404 are treated as permanent and end polling, while other codes
                    // such as 429 or 5xx are retried.
                    return Result.failure(
                        IllegalStateException(
                            apiError(response.code())
                        )
                    )
                }
            } catch (
                error: CancellationException
            ) {
                throw error
            } catch (_: Exception) {
            }

            // The attempt index counts from 0, so no pause follows the last attempt (index 29) and
            // the timeout failure is returned at once.
            if (attempt < PAYMENT_POLL_ATTEMPTS - 1) {
                delay(PAYMENT_POLL_DELAY_MS)
            }
        }

        // This only means no final status arrived within the polling window; the payment itself
        // may still complete later.
        return Result.failure(
            IllegalStateException(
                "Payment confirmation is taking longer than expected."
            )
        )
    }

    /**
     * Re-fetches the subscription after a successful payment and saves it to the cache. All
     * non-cancellation errors are swallowed, a missing token just skips the fetch, and unlike the
     * public calls it never clears the session on 401.
     */
    private suspend fun refreshCache(
        context: Context
    ) {
        try {
            val authorization =
                HubAuthSessionStorage
                    .getBearerToken(context)
                    ?: return

            val response =
                HubApiClient.api.getHubSubscription(
                    authorization
                )

            if (response.isSuccessful) {
                val body =
                    response.body()

                if (body != null && body.success) {
                    HubSubscriptionCache.save(
                        context,
                        body.subscription
                    )
                }
            }
        } catch (
            error: CancellationException
        ) {
            throw error
        } catch (_: Exception) {
        }
    }

    /**
     * Builds a successful response from the cached subscription, or returns null when nothing is
     * cached so that callers can use ?: to pick an error instead. The response is marked success =
     * true, and its third argument is an empty map.
     */
    private fun cachedResult(
        context: Context
    ): Result<HubSubscriptionResponse>? {
        val subscription =
            HubSubscriptionCache.get(context)
                ?: return null

        return Result.success(
            HubSubscriptionResponse(
                success = true,
                subscription = subscription,
                emptyMap()
            )
        )
    }

    /**
     * Maps a status code to the message shown to the user. 429 is written as a literal, and the
     * whole 500 to 599 range shares one message. For example, 502 gives the server-unavailable
     * text, while an unlisted code like 418 gives "Request failed. HTTP 418".
     */
    private fun apiError(
        statusCode: Int
    ): String {
        return when (statusCode) {
            HttpURLConnection.HTTP_BAD_REQUEST ->
                "Check the information and try again."

            HttpURLConnection.HTTP_UNAUTHORIZED ->
                "Your HUB login session has expired. Please sign in again."

            HttpURLConnection.HTTP_FORBIDDEN ->
                "Access denied."

            HttpURLConnection.HTTP_NOT_FOUND ->
                "Requested information was not found."

            HttpURLConnection.HTTP_CLIENT_TIMEOUT ->
                "The request timed out. Please try again."

            429 ->
                "Too many requests. Please try again shortly."

            in 500..599 ->
                "SPEEDSTAR server is temporarily unavailable."

            else ->
                "Request failed. HTTP $statusCode"
        }
    }
}
