/*
 * Wraps three authenticated hub-device calls (list paired devices, create a pairing code,
 * disconnect a device) and returns Result values instead of throwing. Each call reads the stored
 * bearer token, calls the API, then checks in order: HTTP status, non-null body, the body's
 * success flag, then any call-specific fields. A non-2xx response is turned into a user-facing
 * message chosen by status code, and a 401 also clears the stored session. Exceptions thrown
 * inside each try block, including a missing token, come back as a failure.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import retrofit2.Response

object HubDeviceRepository {

    /**
     * A getter, so HubApiClient.api is read again on every access rather than captured once when
     * this object initializes.
     */
    private val api get() = HubApiClient.api

    /**
     * Throws when no token is stored; every caller invokes this inside its try block, so the throw
     * surfaces as a Result.failure carrying "Login required."
     */
    private fun bearerToken(context: Context): String =
        HubAuthSessionStorage.getBearerToken(context.applicationContext)
            ?: throw IllegalStateException("Login required.")

    suspend fun getPairedDevices(
        context: Context
    ): Result<List<HubPairedDevice>> {
        val appContext =
            context.applicationContext

        return try {
            val token =
                bearerToken(appContext)

            val response =
                api.getHubPairedDevices(token)

            // Clears the session before picking the message: a 401 also wipes the login, a 404
            // yields "Device or pairing information was not found.", and an unlisted code such as
            // 418 uses the fallback.
            if (!response.isSuccessful) {
                handleUnauthorized(appContext, response)

                return Result.failure(
                    IllegalStateException(
                        errorMessage(response, "Unable to load paired devices.")
                    )
                )
            }

            // The elvis return exits the whole function, so a 2xx response with no body is still
            // reported as a failure.
            val body =
                response.body()
                    ?: return Result.failure(
                        IllegalStateException("Server returned an empty device response.")
                    )

            // A 2xx body that reports success false is a failure with a fixed message; nothing
            // else in the body is read here.
            if (!body.success) {
                return Result.failure(
                    IllegalStateException("Unable to load paired devices.")
                )
            }

            Result.success(body.devices)
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    suspend fun createPairingCode(
        context: Context
    ): Result<HubPairingCreateResponse> {
        val appContext =
            context.applicationContext

        return try {
            val token =
                bearerToken(appContext)

            val response =
                api.createHubPairingCode(token)

            if (!response.isSuccessful) {
                handleUnauthorized(appContext, response)

                return Result.failure(
                    IllegalStateException(
                        errorMessage(response, "Unable to create pairing code.")
                    )
                )
            }

            val body =
                response.body()
                    ?: return Result.failure(
                        IllegalStateException("Server returned an empty pairing response.")
                    )

            if (!body.success) {
                return Result.failure(
                    IllegalStateException("Unable to create pairing code.")
                )
            }

            // Both fields must hold non-whitespace text; a code of "   " counts as blank and
            // rejects the whole response.
            if (
                body.pairingCode.isBlank() ||
                body.qrPayload.isBlank()
            ) {
                return Result.failure(
                    IllegalStateException("Server returned incomplete pairing information.")
                )
            }

            Result.success(body)
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    suspend fun disconnectDevice(
        context: Context,
        deviceId: String
    ): Result<String> {
        val appContext =
            context.applicationContext

        // Trimmed before both the check and the request, so " abc " is sent as "abc".
        val cleanDeviceId =
            deviceId.trim()

        // A blank ID fails here, outside the try, before any token lookup or network call.
        if (cleanDeviceId.isBlank()) {
            return Result.failure(
                IllegalArgumentException("Device ID is missing.")
            )
        }

        return try {
            val token =
                bearerToken(appContext)

            val response =
                api.disconnectHubDevice(token, cleanDeviceId)

            if (!response.isSuccessful) {
                handleUnauthorized(appContext, response)

                return Result.failure(
                    IllegalStateException(
                        errorMessage(response, "Unable to disconnect device.")
                    )
                )
            }

            val body =
                response.body()
                    ?: return Result.failure(
                        IllegalStateException("Server returned an empty disconnect response.")
                    )

            // The server's own message is used when it is non-blank after trimming; otherwise the
            // fixed fallback is used.
            if (!body.success) {
                return Result.failure(
                    IllegalStateException(
                        body.message.trim().ifBlank { "Unable to disconnect device." }
                    )
                )
            }

            // Success carries a display message, falling back to "Device disconnected." when the
            // server sends blank text.
            Result.success(
                body.message.trim().ifBlank { "Device disconnected." }
            )
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    private fun handleUnauthorized(
        context: Context,
        response: Response<*>
    ) {
        // Only 401 ends the session; a 403 or any other error keeps the stored login.
        if (response.code() == 401) HubAuthSessionStorage.clearSession(context.applicationContext)
    }

    /**
     * Called only after a non-2xx response, so success codes never reach this mapping.
     */
    private fun errorMessage(
        response: Response<*>,
        fallback: String
    ): String = when (response.code()) {
        400 -> "The request was invalid."
        401 -> "Your login session has expired."
        403 -> "You do not have permission to perform this action."
        404 -> "Device or pairing information was not found."
        408 -> "The request timed out. Please try again."
        409 -> "This device is already connected."
        410 -> "The pairing code has expired."
        422 -> "The server rejected the device information."
        429 -> "Too many requests. Please try again shortly."
        // Only these four 5xx codes are grouped; others, such as 501, get the caller's fallback.
        500, 502, 503, 504 -> "Server is temporarily unavailable."
        else -> fallback
    }
}
