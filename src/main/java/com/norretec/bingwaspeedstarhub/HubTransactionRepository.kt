/*
 * Submits a parsed M-Pesa SMS to the HUB server and reports the outcome as a Result rather than
 * throwing. It reads the stored bearer token and sends a request tagged MPESA_SMS. HTTP errors are
 * mapped to messages through submissionError. Coroutine cancellation is the one exception that is
 * rethrown.
 */
package com.norretec.bingwaspeedstarhub

import android.content.Context
import java.util.concurrent.CancellationException
import retrofit2.Response

object HubTransactionRepository {
    /**
     * Reads HubApiClient.api on every access instead of caching it.
     */
    private val api: HubApiService
        get() = HubApiClient.api

    suspend fun submitMpesaTransaction(
        context: Context,
        parsed: HubMpesaParser.ParsedTransaction
    ): Result<HubIncomingTransactionResponse> {
        val applicationContext = context.applicationContext
        // With no stored token, no request is made and a failure is returned at once.
        val token = HubAuthSessionStorage.getBearerToken(applicationContext)
            ?: return Result.failure(IllegalStateException("HUB account is not logged in."))

        return try {
            val response: Response<HubIncomingTransactionResponse> = api.submitHubTransaction(
                authorization = token,
                request = HubIncomingTransactionRequest(
                    source = "MPESA_SMS",
                    externalTransactionId = parsed.transactionId,
                    phoneNumber = parsed.phoneNumber,
                    customerName = parsed.customerName,
                    amount = parsed.amount,
                    rawMessage = parsed.rawMessage
                )
            )

            if (!response.isSuccessful) {
                // Only a 401 clears the stored session; other error codes leave the login in
                // place.
                if (response.code() == 401) {
                    HubAuthSessionStorage.clear(applicationContext)
                }
                return Result.failure(
                    IllegalStateException(
                        submissionError(response.code())
                    )
                )
            }

            val body = response.body()
                ?: return Result.failure(IllegalStateException("Server returned an empty transaction response."))

            // A duplicate counts as success, so resubmitting a transaction already received
            // returns its body. Otherwise a blank server message falls back to generic text.
            if (body.success || body.duplicate) {
                Result.success(body)
            } else {
                Result.failure(IllegalStateException(body.message.trim().ifBlank { "HUB transaction submission failed." }))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(
                IllegalStateException(error.message ?: "Unable to connect to HUB server.", error)
            )
        }
    }

    /**
     * For example, 503 falls in 500..599 and reads as temporarily unavailable, while 418 gives the
     * generic text ending in HTTP 418.
     */
    private fun submissionError(code: Int): String = when (code) {
        400 -> "Invalid HUB transaction."
        401 -> "Your HUB login session has expired. Please sign in again."
        403 -> "HUB subscription is inactive."
        408 -> "HUB transaction request timed out. It will be retried."
        409 -> "HUB transaction state conflict."
        429 -> "HUB server is busy. The transaction will be retried."
        in 500..599 -> "HUB server is temporarily unavailable. The transaction will be retried."
        else -> "HUB transaction submission failed. HTTP $code"
    }
}
