/*
 * Turns email/password sign-in and session checks into Result values, calling the HUB API through
 * HubApiClient and keeping HubAuthSessionStorage in step. login validates input, calls the server
 * and saves the token and user only when every check passes. validateSession reads the stored
 * token and asks for the current user. On 401 or 403 it clears the session; on success it rewrites
 * the stored user under the existing token. Every failure, including exceptions thrown by the
 * calls, comes back as Result.failure instead of being thrown.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import java.util.Locale

object HubAccountRepository {

    /**
     * Checks run in order, and the session is saved only after the status, body, success flag,
     * token and user all pass; any earlier failure returns without touching storage.
     */
    suspend fun login(
        context: Context,
        email: String,
        password: String
    ): Result<HubLoginResponse> {
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        if (cleanEmail.isBlank()) {
            return Result.failure(
                IllegalArgumentException("Enter your email address.")
            )
        }

        // A password of only spaces is rejected, but a non-blank password keeps its surrounding
        // spaces.
        if (password.isBlank()) {
            return Result.failure(
                IllegalArgumentException("Enter your password.")
            )
        }

        // Exceptions thrown by the call or body conversion are caught below and returned as
        // failures.
        return try {
            val response = HubApiClient.api.login(
                HubLoginRequest(
                    email = cleanEmail,
                    password = password
                )
            )

            // Non-2xx statuses map to fixed text, for example 429 gives the too-many-attempts
            // message, and the body is not read on this path.
            if (!response.isSuccessful) {
                val errorMessage = loginErrorMessage(response.code())
                return Result.failure(IllegalStateException(errorMessage))
            }

            val data = response.body()
                ?: return Result.failure(
                    IllegalStateException("Empty server response.")
                )

            // A 2xx reply can still report failure through its success flag; the server message is
            // used when it is non-blank.
            if (!data.success) {
                val message = data.message.trim().ifBlank {
                    "Login failed."
                }
                return Result.failure(IllegalStateException(message))
            }

            // A null or whitespace-only token counts as missing.
            val token = data.token?.trim().orEmpty()
            if (token.isBlank()) {
                return Result.failure(
                    IllegalStateException(
                        "Server did not return an authentication token."
                    )
                )
            }

            val user = data.user
                ?: return Result.failure(
                    IllegalStateException(
                        "Server did not return user information."
                    )
                )

            HubAuthSessionStorage.saveSession(
                context = context,
                token = token,
                user = user
            )

            Result.success(data)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Without a non-blank stored token this fails with the not-logged-in message before any
     * network call.
     */
    suspend fun validateSession(context: Context): Result<HubAccountProfileResponse> {
        return try {
            val token = HubAuthSessionStorage.getBearerToken(context)
                ?.trim()
                .orEmpty()
                .takeIf { it.isNotBlank() }
                ?: return Result.failure(
                    IllegalStateException("You are not logged in.")
                )

            val response = HubApiClient.api.getCurrentUser(token)

            // Checked before isSuccessful so that only 401 and 403 clear the stored session; other
            // failing codes leave it in place.
            if (response.code() == 401 || response.code() == 403) {
                HubAuthSessionStorage.clearSession(context)

                val message = if (response.code() == 401) {
                    "Login session expired."
                } else {
                    "Your account no longer has access."
                }

                return Result.failure(IllegalStateException(message))
            }

            if (!response.isSuccessful) {
                return Result.failure(
                    IllegalStateException(
                        sessionErrorMessage(response.code())
                    )
                )
            }

            val data = response.body()
                ?: return Result.failure(
                    IllegalStateException("Empty server response.")
                )

            // As in login, a 2xx reply with success false still fails, falling back to a default
            // message when the server's is blank.
            if (!data.success) {
                val message = data.message.trim().ifBlank {
                    "Unable to load account."
                }
                return Result.failure(IllegalStateException(message))
            }

            val user = data.user
                ?: return Result.failure(
                    IllegalStateException("Server did not return user information.")
                )

            // Refresh the stored user while keeping the current token
            val existingToken = HubAuthSessionStorage.getToken(context)
            // Reads the plain token rather than the bearer form sent above, so saving it back
            // leaves the stored token unchanged; if none is stored, the fresh user is not saved.
            if (!existingToken.isNullOrBlank()) {
                HubAuthSessionStorage.saveSession(
                    context = context,
                    token = existingToken,
                    user = user
                )
            }

            Result.success(data)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Local only: clears the stored session without any server call.
     */
    fun logout(context: Context) {
        HubAuthSessionStorage.clearSession(context)
    }

    /**
     * Any code not listed falls to else, so 418 gives "Login failed. Server error 418."
     */
    private fun loginErrorMessage(code: Int): String {
        return when (code) {
            400 -> "Invalid information."
            401 -> "Invalid email or password."
            403 -> "Access denied."
            404 -> "Account service is unavailable."
            408 -> "The request timed out. Please try again."
            422 -> "Some account information is invalid."
            429 -> "Too many attempts. Please try again later."
            500, 502, 503, 504 -> "Server is temporarily unavailable."
            else -> "Login failed. Server error $code."
        }
    }

    /**
     * Reached only after 401 and 403 are handled, so those never arrive here; 404, for example,
     * gives "Unable to verify account. Server error 404."
     */
    private fun sessionErrorMessage(code: Int): String {
        return when (code) {
            408 -> "The server took too long to respond."
            429 -> "Too many requests. Please try again shortly."
            500, 502, 503, 504 -> "Server is temporarily unavailable."
            else -> "Unable to verify account. Server error $code."
        }
    }
}
