/*
 * Declares the hub backend's HTTP endpoints as Retrofit suspend functions, covering login,
 * account, subscription payments, device pairing, routing rules and the dispatch of transactions
 * and forward messages. Each call returns a Retrofit Response, so a non-2xx status comes back as a
 * value the caller must check rather than as an exception, while network failures still throw.
 * Login is the only call without an Authorization header. Every other call takes that header's
 * full value as a parameter, such as the "Bearer ..." string built by HubAuthSessionStorage.
 */
package com.norretec.bingwaspeedstarhub

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface HubApiService {

    /**
     * Sends no Authorization header, since this is the call made before any session token exists.
     */
    @POST("api/auth/login")
    suspend fun login(
        @Body request: HubLoginRequest,
    ): Response<HubLoginResponse>

    @GET("api/auth/me")
    suspend fun getCurrentUser(
        @Header("Authorization") authorization: String,
    ): Response<HubAccountProfileResponse>

    @GET("api/hub/subscription")
    suspend fun getHubSubscription(
        @Header("Authorization") authorization: String,
    ): Response<HubSubscriptionResponse>

    /**
     * The payment id travels as a numeric path segment, so polling a single payment needs the id
     * the caller already holds.
     */
    @GET("api/hub/subscription/payments/{paymentId}")
    suspend fun getHubSubscriptionPayment(
        @Header("Authorization") authorization: String,
        @Path("paymentId") paymentId: Long,
    ): Response<HubSubscriptionPaymentResponse>

    @POST("api/hub/subscription/stk-push")
    suspend fun startHubSubscriptionPayment(
        @Header("Authorization") authorization: String,
        @Body request: HubSubscriptionStkRequest,
    ): Response<HubSubscriptionStkResponse>

    @POST("api/hub/pairing/claim")
    suspend fun claimHubPairing(
        @Header("Authorization") authorization: String,
        @Body request: HubPairingClaimRequest,
    ): Response<HubPairingClaimResponse>

    @GET("api/hub/paired-devices")
    suspend fun getHubPairedDevices(
        @Header("Authorization") authorization: String,
    ): Response<HubPairedDevicesResponse>

    @GET("api/hub/devices")
    suspend fun getHubDevices(
        @Header("Authorization") authorization: String,
    ): Response<HubDevicesResponse>

    @POST("api/hub/pairing/create")
    suspend fun createHubPairingCode(
        @Header("Authorization") authorization: String,
    ): Response<HubPairingCreateResponse>

    /**
     * String path values such as deviceId are URL-encoded by Retrofit by default, so ids
     * containing slashes or spaces cannot break the path.
     */
    @GET("api/hub/pairing/status/{deviceId}")
    suspend fun getHubPairingStatus(
        @Header("Authorization") authorization: String,
        @Path("deviceId") deviceId: String,
    ): Response<HubPairingStatusResponse>

    @GET("api/hub/routing-rules")
    suspend fun getHubRoutingRules(
        @Header("Authorization") authorization: String,
    ): Response<HubRoutingRulesResponse>

    @POST("api/hub/routing-rules")
    suspend fun createHubRoutingRule(
        @Header("Authorization") authorization: String,
        @Body request: HubRoutingRuleCreateRequest,
    ): Response<HubRoutingRuleMutationResponse>

    @PUT("api/hub/routing-rules/{ruleId}")
    suspend fun updateHubRoutingRule(
        @Header("Authorization") authorization: String,
        @Path("ruleId") ruleId: Long,
        @Body request: HubRoutingRuleUpdateRequest,
    ): Response<HubRoutingRuleMutationResponse>

    @DELETE("api/hub/routing-rules/{ruleId}")
    suspend fun deleteHubRoutingRule(
        @Header("Authorization") authorization: String,
        @Path("ruleId") ruleId: Long,
    ): Response<HubRoutingRuleDeleteResponse>

    @DELETE("api/hub/paired-devices/{deviceId}")
    suspend fun disconnectHubDevice(
        @Header("Authorization") authorization: String,
        @Path("deviceId") deviceId: String,
    ): Response<HubDeviceDisconnectResponse>

    @POST("api/hub-dispatch/transactions")
    suspend fun submitHubTransaction(
        @Header("Authorization") authorization: String,
        @Body request: HubIncomingTransactionRequest,
    ): Response<HubIncomingTransactionResponse>

    @POST("api/hub-dispatch/messages")
    suspend fun submitForwardMessage(
        @Header("Authorization") authorization: String,
        @Body request: HubForwardMessageRequest,
    ): Response<HubForwardMessageResponse>

    /**
     * Retrofit leaves out a query parameter whose value is null, so calling with the defaults
     * requests the first 100 messages with no status_filter at all.
     */
    @GET("api/hub-dispatch/messages")
    suspend fun getForwardMessages(
        @Header("Authorization") authorization: String,
        @Query("status_filter") statusFilter: String? = null,
        @Query("limit") limit: Int = 100,
        @Query("offset") offset: Int = 0,
    ): Response<HubForwardMessagesResponse>

    @GET("api/hub/offers")
    suspend fun getHubOffers(
        @Header("Authorization") authorization: String,
    ): Response<HubOffersResponse>

    /**
     * Unlike getForwardMessages, limit and offset have no defaults here, so every caller must
     * choose its own page, for example limit 50 and offset 50 for the second page of 50.
     */
    @GET("api/hub-dispatch/transactions")
    suspend fun getHubTransactions(
        @Header("Authorization") authorization: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Response<HubTransactionsResponse>

    @POST("api/hub-dispatch/transactions/{transactionId}/assign")
    suspend fun assignHubTransaction(
        @Header("Authorization") authorization: String,
        @Path("transactionId") transactionId: Long,
        @Body request: HubManualAssignRequest,
    ): Response<HubManualAssignResponse>

    @GET("api/hub-dispatch/device/{deviceId}/messages")
    suspend fun getDeviceForwardMessages(
        @Header("Authorization") authorization: String,
        @Path("deviceId") deviceId: String,
    ): Response<HubDeviceForwardMessagesResponse>

    @POST("api/hub-dispatch/device/{deviceId}/messages/{messageId}/claim")
    suspend fun claimForwardMessage(
        @Header("Authorization") authorization: String,
        @Path("deviceId") deviceId: String,
        @Path("messageId") messageId: Long,
    ): Response<HubForwardMessageClaimResponse>

    /**
     * This is the only endpoint that sends a second header besides Authorization, so the caller
     * must hold a claim token value for this message before completing it.
     */
    @POST("api/hub-dispatch/device/{deviceId}/messages/{messageId}/complete")
    suspend fun completeForwardMessage(
        @Header("Authorization") authorization: String,
        @Header("X-Hub-Claim-Token") claimToken: String,
        @Path("deviceId") deviceId: String,
        @Path("messageId") messageId: Long,
        @Body request: HubForwardMessageCompleteRequest,
    ): Response<HubForwardMessageCompleteResponse>

    /**
     * Only a limit is sent, with 100 used when the caller passes none; there is no offset for
     * paging further.
     */
    @GET("api/hub-dispatch/pending")
    suspend fun getHubPending(
        @Header("Authorization") authorization: String,
        @Query("limit") limit: Int = 100,
    ): Response<HubPendingResponse>
}
