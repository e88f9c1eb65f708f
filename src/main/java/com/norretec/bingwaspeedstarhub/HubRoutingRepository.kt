/*
 * Wraps the hub's device, offer and routing-rule endpoints, turning each HTTP exchange into a
 * Kotlin Result so callers never see a raw response or exception. Every call reads the bearer
 * token from HubAuthSessionStorage, calls HubApiClient.api, then sorts the outcome into a missing
 * body, a body with success false, a success value, or an HTTP error. The three read calls map
 * HTTP errors through apiError, and the three write calls map them through routingError. Both
 * paths clear the stored session on 401. The write calls check their ids and price locally before
 * they look up the token.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context

object HubRoutingRepository {

    /**
     * Resolves to the device list only when the HTTP status is successful, a body is present and
     * its success flag is true. Every other case becomes a failure carrying a readable message.
     */
    suspend fun getDevices(context: Context): Result<List<HubDevice>> {
        // Token lookup and any session clearing run against the application context rather than
        // the caller's context.
        val appContext = context.applicationContext
        // With no stored token the call fails at once and no request is sent.
        val token = HubAuthSessionStorage.getBearerToken(appContext)
            ?: return Result.failure(IllegalStateException("Login required."))

        return try {
            val response = HubApiClient.api.getHubDevices(token)

            if (response.isSuccessful) {
                // A 2xx reply with no body still counts as a failure, through the elvis branch
                // below.
                response.body()?.let { body ->
                    if (body.success) {
                        Result.success(body.devices)
                    } else {
                        Result.failure(IllegalStateException("Unable to load SPEEDSTAR devices."))
                    }
                } ?: Result.failure(
                    IllegalStateException("Server returned an empty device response.")
                )
            } else {
                // A non-2xx status is mapped through apiError, so for example 404 becomes
                // "Information not found."
                handleApiFailure(appContext, response.code())
            }
        } catch (error: Exception) {
            // Network and parsing exceptions become IllegalStateException, keeping the original as
            // the cause and its message when it has one.
            Result.failure(IllegalStateException(error.message ?: "Unable to load SPEEDSTAR devices.", error))
        }
    }

    /**
     * Follows the same token, status, body and flag sequence as getDevices, but returns offers and
     * uses offer-specific fallback messages.
     */
    suspend fun getOffers(context: Context): Result<List<HubOffer>> {
        val appContext = context.applicationContext
        val token = HubAuthSessionStorage.getBearerToken(appContext)
            ?: return Result.failure(IllegalStateException("Login required."))

        return try {
            val response = HubApiClient.api.getHubOffers(token)

            if (response.isSuccessful) {
                response.body()?.let { body ->
                    if (body.success) {
                        Result.success(body.offers)
                    } else {
                        Result.failure(IllegalStateException("Unable to load SPEEDSTAR offers."))
                    }
                } ?: Result.failure(
                    IllegalStateException("Server returned an empty offer response.")
                )
            } else {
                handleApiFailure(appContext, response.code())
            }
        } catch (error: Exception) {
            Result.failure(IllegalStateException(error.message ?: "Unable to load SPEEDSTAR offers.", error))
        }
    }

    /**
     * Follows the same sequence as getDevices, but returns routing rules; its HTTP errors still go
     * through the general apiError text.
     */
    suspend fun getRules(context: Context): Result<List<HubRoutingRule>> {
        val appContext = context.applicationContext
        val token = HubAuthSessionStorage.getBearerToken(appContext)
            ?: return Result.failure(IllegalStateException("Login required."))

        return try {
            val response = HubApiClient.api.getHubRoutingRules(token)

            if (response.isSuccessful) {
                response.body()?.let { body ->
                    if (body.success) {
                        Result.success(body.rules)
                    } else {
                        Result.failure(IllegalStateException("Unable to load routing rules."))
                    }
                } ?: Result.failure(
                    IllegalStateException("Server returned an empty routing response.")
                )
            } else {
                handleApiFailure(appContext, response.code())
            }
        } catch (error: Exception) {
            Result.failure(IllegalStateException(error.message ?: "Unable to load routing rules.", error))
        }
    }

    /**
     * Checks the ids and price before touching the session, so bad input yields
     * IllegalArgumentException even when no one is logged in.
     */
    suspend fun createRule(
        context: Context,
        offerId: Long,
        deviceId: Long,
        customerPrice: Int
    ): Result<HubRoutingRule> {
        val validationError = validateRoutingValues(offerId, deviceId, customerPrice)

        if (validationError != null) {
            return Result.failure(IllegalArgumentException(validationError))
        }

        val appContext = context.applicationContext
        val token = HubAuthSessionStorage.getBearerToken(appContext)
            ?: return Result.failure(IllegalStateException("Login required."))

        return try {
            val response = HubApiClient.api.createHubRoutingRule(
                authorization = token,
                request = HubRoutingRuleCreateRequest(
                    offerId = offerId,
                    deviceId = deviceId,
                    customerPrice = customerPrice
                )
            )

            if (response.isSuccessful) {
                response.body()?.let { body ->
                    if (body.success) {
                        Result.success(body.rule)
                    } else {
                        // A rejection from the server shows the server's own message, trimmed, and
                        // falls back to a fixed text when that message is blank.
                        Result.failure(
                            IllegalStateException(body.message.trim().ifBlank { "Unable to save routing rule." })
                        )
                    }
                } ?: Result.failure(
                    IllegalStateException("Server returned an empty routing response.")
                )
            } else {
                // Write calls use routingError, so a 409 here reads "This customer price already
                // has an active routing rule."
                handleRoutingFailure(appContext, response.code())
            }
        } catch (error: Exception) {
            Result.failure(IllegalStateException(error.message ?: "Unable to save routing rule.", error))
        }
    }

    /**
     * Rejects a non-positive ruleId first, then applies the same offer, device and price checks as
     * createRule. The active flag is sent as given with no check.
     */
    suspend fun updateRule(
    context: Context,
    ruleId: Long,
    offerId: Long,
    deviceId: Long,
    customerPrice: Int,
    active: Boolean
): Result<HubRoutingRule> {
    if (ruleId <= 0L) {
        return Result.failure(IllegalArgumentException("Invalid routing rule."))
    }

    val validationError = validateRoutingValues(
        offerId = offerId,
        deviceId = deviceId,
        customerPrice = customerPrice
    )

    if (validationError != null) {
        return Result.failure(IllegalArgumentException(validationError))
    }

    val appContext = context.applicationContext
    val token = HubAuthSessionStorage.getBearerToken(appContext)
        ?: return Result.failure(IllegalStateException("Login required."))

    return try {
        val response = HubApiClient.api.updateHubRoutingRule(
            authorization = token,
            ruleId = ruleId,
            request = HubRoutingRuleUpdateRequest(
                offerId = offerId,
                deviceId = deviceId,
                customerPrice = customerPrice,
                active = active
            )
        )

        if (response.isSuccessful) {
            // Success returns the rule from the body, just as createRule does.
            response.body()?.let { body ->
                if (body.success) {
                    Result.success(body.rule)
                } else {
                    Result.failure(
                        IllegalStateException(
                            body.message.trim().ifBlank { "Unable to update routing rule." }
                        )
                    )
                }
            } ?: Result.failure(
                IllegalStateException("Server returned an empty routing response.")
            )
        } else {
            // Maps HTTP errors through routingError and clears the session on 401.
            handleRoutingFailure(appContext, response.code())
        }
    } catch (error: Exception) {
        Result.failure(
            IllegalStateException(error.message ?: "Unable to update routing rule.", error)
        )
    }
}

/**
 * Only the rule id is checked locally. Success carries Unit because the reply gives nothing beyond
 * its flag and message.
 */
suspend fun deleteRule(
    context: Context,
    ruleId: Long
): Result<Unit> {
    if (ruleId <= 0L) {
        return Result.failure(IllegalArgumentException("Invalid routing rule."))
    }

    val appContext = context.applicationContext
    val token = HubAuthSessionStorage.getBearerToken(appContext)
        ?: return Result.failure(IllegalStateException("Login required."))

    return try {
        val response = HubApiClient.api.deleteHubRoutingRule(
            authorization = token,
            ruleId = ruleId
        )

        if (response.isSuccessful) {
            // A body with success true is the only path to success. A missing body gets its own
            // delete-specific message.
            response.body()?.let { body ->
                if (body.success) {
                    Result.success(Unit)
                } else {
                    Result.failure(
                        IllegalStateException(
                            body.message.trim().ifBlank { "Unable to delete routing rule." }
                        )
                    )
                }
            } ?: Result.failure(
                IllegalStateException("Server returned an empty delete response.")
            )
        } else {
            handleRoutingFailure(appContext, response.code())
        }
    } catch (error: Exception) {
        Result.failure(
            IllegalStateException(error.message ?: "Unable to delete routing rule.", error)
        )
    }
}

    /**
     * Returns the first failing check's message in the order offer, device, price, or null when
     * all pass. For example, offerId 0 with price -5 reports only "Invalid SPEEDSTAR offer."
     */
    private fun validateRoutingValues(
        offerId: Long,
        deviceId: Long,
        customerPrice: Int
    ): String? {
        if (offerId <= 0L) {
            return "Invalid SPEEDSTAR offer."
        }

        if (deviceId <= 0L) {
            return "Invalid SPEEDSTAR device."
        }

        if (customerPrice <= 0) {
            return "Customer price must be greater than zero."
        }

        return null
    }

    /**
     * Generic in T so the same failure can stand in for any result type, such as a list of devices
     * or offers.
     */
    private fun <T> handleApiFailure(
        context: Context,
        code: Int
    ): Result<T> {
        // Only 401 drops the stored session. Other codes leave it in place so the user stays
        // signed in.
        if (code == 401) {
            HubAuthSessionStorage.clear(context)
        }

        return Result.failure(IllegalStateException(apiError(code)))
    }

    /**
     * Same session handling as handleApiFailure, but with routing-specific wording.
     */
    private fun <T> handleRoutingFailure(
        context: Context,
        code: Int
    ): Result<T> {
        if (code == 401) {
            HubAuthSessionStorage.clear(context)
        }

        return Result.failure(IllegalStateException(routingError(code)))
    }

    /**
     * Picks the message by exact code first, then by range. A 503 hits the 500..599 branch, while
     * 302 falls through to "Routing request failed. HTTP 302".
     */
    private fun routingError(code: Int): String {
        return when (code) {
            400 -> {
                "Check the routing information."
            }

            401 -> {
                "Your HUB login session has expired. Please sign in again."
            }

            403 -> {
                "An active SPEEDSTAR HUB subscription is required."
            }

            404 -> {
                "Device, offer or routing rule was not found."
            }

            408 -> {
                "The routing request timed out. Please try again."
            }

            409 -> {
                "This customer price already has an active routing rule."
            }

            422 -> {
                "The routing information was rejected by the server."
            }

            429 -> {
                "Too many requests. Try again shortly."
            }

            in 500..599 -> {
                "SPEEDSTAR server is temporarily unavailable."
            }

            else -> {
                "Routing request failed. HTTP $code"
            }
        }
    }

    /**
     * Has no branches for 409 or 422, so on the read calls those codes fall through, for example
     * to "Request failed. HTTP 409".
     */
    private fun apiError(code: Int): String {
        return when (code) {
            400 -> {
                "Invalid request."
            }

            401 -> {
                "Your HUB login session has expired. Please sign in again."
            }

            403 -> {
                "Access denied."
            }

            404 -> {
                "Information not found."
            }

            408 -> {
                "The request timed out. Please try again."
            }

            429 -> {
                "Too many requests. Try again shortly."
            }

            in 500..599 -> {
                "SPEEDSTAR server is temporarily unavailable."
            }

            else -> {
                "Request failed. HTTP $code"
            }
        }
    }
}
