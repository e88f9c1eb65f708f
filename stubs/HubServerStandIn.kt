// Stand-in for the HUB server (HubApiClient's base URL), which runs sign-in, M-Pesa subscription
// billing and dispatch to SPEEDSTAR devices and cannot be had here. It is a plain stand-in that
// lets the app's jobs run: an in-memory server on 127.0.0.1 (okhttp's MockWebServer) answering
// every path of HubApiService with the app's own shapes. Nothing is canned but the one account,
// the plans and the seeded offers; every other answer is computed from the requests received.
// Billing always answers unpaid: only a test's own activateSubscription() makes it active.
package com.norretec.bingwaspeedstarhub

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.net.ServerSocketFactory
import kotlin.random.Random
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object HubServerStandIn {
    const val EMAIL = "owner@speedstar.test"
    const val PASSWORD = "hub-secret-1"
    const val USERNAME = "hubowner"

    private val gson = Gson()
    private val plans = mapOf(
        "daily" to HubSubscriptionPlan(50, 1),
        "weekly" to HubSubscriptionPlan(300, 7),
        "monthly" to HubSubscriptionPlan(1000, 30)
    )
    private val offers = listOf(
        HubOffer(1, "1GB, 1 hour", 19, "DATA", 1, true),
        HubOffer(2, "1.5GB, 3 hours", 49, "DATA", 1, true),
        HubOffer(3, "50 minutes, midnight", 51, "MINUTES", 1, true),
        HubOffer(4, "200 SMS, 24 hours", 10, "SMS", 1, true)
    )
    private var account = HubUserAccount(1, USERNAME, EMAIL, "USER", now(), null)

    private var server: MockWebServer? = null
    private var lastId = 100L
    private val tokens = mutableSetOf<String>()
    private var subscription = HubSubscriptionStatus()
    private val payments = mutableMapOf<Long, HubSubscriptionPaymentResponse>()
    private val pairingCodes = mutableMapOf<String, Instant>()
    private val devices = mutableListOf<HubPairedDevice>()
    private val rules = mutableListOf<HubRoutingRule>()
    private val transactionList = mutableListOf<HubTransactionItem>()
    private val jobList = mutableListOf<HubPendingItem>()
    private val messageList = mutableListOf<Message>()

    /** HubForwardMessageItem names no device, so the device it waits for and its claim sit beside it. */
    private class Message(var item: HubForwardMessageItem, val deviceId: String, var claimToken: String? = null)

    /**
     * Starts the server once per JVM on 127.0.0.1 and points the setting hub.api.url at it.
     * Robolectric may load this object once per sandbox, so every call sets the setting again:
     * the app in this sandbox, whose HubApiClient reads it once, then talks to this stand-in.
     */
    @Synchronized
    fun start(): String {
        val running = server ?: MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
            }
            // Replies go out at once (no Nagle delay), so each call takes milliseconds, not ~40 ms.
            it.serverSocketFactory = object : ServerSocketFactory() {
                override fun createServerSocket() = object : ServerSocket() {
                    override fun accept(): Socket = super.accept().apply { tcpNoDelay = true }
                }
                override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
                override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
                override fun createServerSocket(port: Int, backlog: Int, address: InetAddress) = throw UnsupportedOperationException()
            }
            it.start(InetAddress.getByName("127.0.0.1"), 0)
            server = it
        }
        return running.url("/").newBuilder().host("127.0.0.1").build().toString().also { System.setProperty("hub.api.url", it) }
    }

    /** Forgets all state but the account and the seeded offers; the subscription is inactive again. */
    @Synchronized
    fun reset() {
        listOf(tokens, payments.keys, pairingCodes.keys, devices, rules, transactionList, jobList, messageList).forEach { it.clear() }
        subscription = HubSubscriptionStatus()
    }

    /** Only a test's own call makes the subscription active; jobs waiting for renewal are released. */
    @Synchronized
    fun activateSubscription(plan: String = "monthly") {
        val chosen = requireNotNull(plans[plan]) { "Unknown plan $plan." }
        val started = Instant.now()
        subscription = HubSubscriptionStatus(true, plan, chosen.amount, iso(started), iso(started.plus(chosen.days.toLong(), ChronoUnit.DAYS)))
        jobList.replaceAll { if (it.status == "PENDING_SUBSCRIPTION") it.copy(status = "PENDING") else it }
        transactionList.replaceAll { if (it.status == "PENDING_SUBSCRIPTION") it.copy(status = "ASSIGNED", updatedAt = now()) else it }
    }

    /** Lets an active subscription lapse. */
    @Synchronized
    fun lapseSubscription() {
        subscription = subscription.copy(active = false, expiresAt = now())
    }

    /** Every token issued so far is refused (401) from now on. */
    @Synchronized
    fun revokeTokens() = tokens.clear()

    @Synchronized
    fun transactions(): List<HubTransactionItem> = transactionList.toList()

    @Synchronized
    fun pendingJobs(): List<HubPendingItem> = jobList.toList()

    @Synchronized
    fun messages(): List<HubForwardMessageItem> = messageList.map { it.item }

    /** Runs on the server's threads; a body Gson cannot read, or one missing a field, is a 400. */
    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (e: RuntimeException) {
        failure(if (e is JsonParseException || e is NullPointerException) 400 else 500, e.message ?: "Bad request.")
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return failure(404, "Not found.")
        val path = url.pathSegments.joinToString("/")
        fun on(method: String, pattern: String): List<String>? =
            if (method == request.method) Regex(pattern).matchEntire(path)?.groupValues?.drop(1) else null
        val id = "(\\d{1,18})"

        on("POST", "api/auth/login")?.let { return login(request.read()) }
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        if (token == null || token !in tokens) return failure(401, "Login required.")

        on("GET", "api/auth/me")?.let { return ok(HubAccountProfileResponse(true, "OK", account)) }
        on("GET", "api/hub/subscription")?.let { return ok(HubSubscriptionResponse(true, subscription, plans)) }
        on("POST", "api/hub/subscription/stk-push")?.let { return startPayment(request.read()) }
        on("GET", "api/hub/subscription/payments/$id")?.let { (p) -> return payments[p.toLong()]?.let(::ok) ?: failure(404, "Payment not found.") }
        on("GET", "api/hub/offers")?.let { return ok(HubOffersResponse(true, offers)) }
        on("POST", "api/hub/pairing/create")?.let { return createPairing() }
        on("POST", "api/hub/pairing/claim")?.let { return claimPairing(request.read()) }
        on("GET", "api/hub/pairing/status/([^/]+)")?.let { (d) -> return ok(HubPairingStatusResponse(true, device(d) != null, d, device(d))) }
        on("GET", "api/hub/paired-devices")?.let { return ok(HubPairedDevicesResponse(true, devices.toList())) }
        on("DELETE", "api/hub/paired-devices/([^/]+)")?.let { (d) -> return disconnect(d) }
        on("GET", "api/hub/devices")?.let { return ok(HubDevicesResponse(true, devices.map { HubDevice(it.id, it.deviceName) })) }
        on("GET", "api/hub/routing-rules")?.let { return ok(HubRoutingRulesResponse(true, rules.toList())) }
        on("POST", "api/hub/routing-rules")?.let {
            val r = request.read<HubRoutingRuleCreateRequest>()
            return saveRule(null, HubRoutingRuleUpdateRequest(r.offerId, r.deviceId, r.customerPrice, true))
        }
        on("PUT", "api/hub/routing-rules/$id")?.let { (r) -> return saveRule(r.toLong(), request.read()) }
        on("DELETE", "api/hub/routing-rules/$id")?.let { (r) -> return deleteRule(r.toLong()) }
        on("POST", "api/hub-dispatch/transactions")?.let { return submitTransaction(request.read()) }
        on("GET", "api/hub-dispatch/transactions")?.let { return listTransactions(url) }
        on("POST", "api/hub-dispatch/transactions/$id/assign")?.let { (t) -> return assign(t.toLong(), request.read()) }
        on("GET", "api/hub-dispatch/pending")?.let {
            val limit = url.queryParameter("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: return failure(400, "limit must be above zero.")
            // No job is ever done here (the SPEEDSTAR side of jobs is not stood in), so all are pending.
            val pending = jobList.take(limit)
            return ok(HubPendingResponse(true, pending.size, pending))
        }
        on("POST", "api/hub-dispatch/messages")?.let { return submitMessage(request.read()) }
        on("GET", "api/hub-dispatch/messages")?.let { return listMessages(url) }
        on("GET", "api/hub-dispatch/device/([^/]+)/messages")?.let { (d) ->
            device(d) ?: return failure(404, "Device is not paired.")
            return ok(HubDeviceForwardMessagesResponse(true, messageList.filter { it.deviceId == d && it.item.status == "PENDING" }.map { it.item }))
        }
        on("POST", "api/hub-dispatch/device/([^/]+)/messages/$id/claim")?.let { (d, m) -> return claimMessage(d, m.toLong()) }
        on("POST", "api/hub-dispatch/device/([^/]+)/messages/$id/complete")?.let { (d, m) ->
            return completeMessage(d, m.toLong(), request.getHeader("X-Hub-Claim-Token"), request.read())
        }
        return failure(404, "Not found.")
    }

    private fun login(r: HubLoginRequest): MockResponse {
        if (r.email.trim().lowercase() != EMAIL || r.password != PASSWORD) {
            return reply(401, HubLoginResponse(false, "Invalid email or password.", null, null))
        }
        val token = UUID.randomUUID().toString().also { tokens += it }
        account = account.copy(lastLoginAt = now())
        return ok(HubLoginResponse(true, "Signed in.", account, token))
    }

    /** Records the payment as not completed at once: billing here never answers SUCCESS. */
    private fun startPayment(r: HubSubscriptionStkRequest): MockResponse {
        val plan = plans[r.plan] ?: return failure(400, "Unknown plan.")
        // 07.., 01.., 2547.., 2541.. or +254.. forms of a Kenyan mobile number, sent on as 254...
        val phone = Regex("(?:0|\\+?254)([17]\\d{8})").matchEntire(r.phoneNumber.trim())?.let { "254" + it.groupValues[1] }
            ?: return failure(400, "Enter a Kenyan mobile number.")
        val paymentId = newId()
        payments[paymentId] = HubSubscriptionPaymentResponse(
            true, paymentId, r.plan, plan.amount, phone, "FAILED", 1, "The M-Pesa payment was not completed.", null, now(), null
        )
        return ok(HubSubscriptionStkResponse(true, "Enter your M-Pesa PIN on the phone.", paymentId, r.plan, plan.amount, phone, "MR-$paymentId", "CR-$paymentId", "PENDING"))
    }

    private fun createPairing(): MockResponse {
        val code = generateSequence { Random.nextInt(100_000, 1_000_000).toString() }.first { it !in pairingCodes }
        val expires = Instant.now().plus(10, ChronoUnit.MINUTES)
        pairingCodes[code] = expires
        return ok(HubPairingCreateResponse(true, code, iso(expires), "speedstar-hub://pair?code=$code"))
    }

    /** The SPEEDSTAR device's call; its details are taken from its id, as nothing else names them. */
    private fun claimPairing(r: HubPairingClaimRequest): MockResponse {
        if (r.code.isBlank() || r.deviceId.isBlank()) return failure(400, "Code and device id are required.")
        device(r.deviceId)?.let { return ok(HubPairingClaimResponse(true, "Device already paired.", true, it)) }
        val expires = pairingCodes.remove(r.code.trim()) ?: return failure(404, "Unknown pairing code.")
        if (expires.isBefore(Instant.now())) return failure(410, "The pairing code has expired.")
        val paired = HubPairedDevice(newId(), r.deviceId, r.deviceId, "SPEEDSTAR", r.deviceId, "15", "1.0.0", true, true, true, now(), now())
        devices += paired
        return ok(HubPairingClaimResponse(true, "Device paired.", false, paired))
    }

    /** A device's rules go with it, so no rule names a device that is gone. */
    private fun disconnect(deviceId: String): MockResponse {
        val gone = device(deviceId) ?: return failure(404, "Device not found.")
        devices -= gone
        rules.removeAll { it.device.id == gone.id }
        return ok(HubDeviceDisconnectResponse(true, "${gone.deviceName} disconnected."))
    }

    /** Creates (ruleId null; a new rule is active) or updates a rule. */
    private fun saveRule(ruleId: Long?, r: HubRoutingRuleUpdateRequest): MockResponse {
        val old = ruleId?.let { rid -> rules.find { it.id == rid } ?: return failure(404, "Routing rule not found.") }
        if (r.offerId <= 0 || r.deviceId <= 0 || r.customerPrice <= 0) return failure(400, "Offer, device and a customer price above zero are required.")
        val offer = offers.find { it.id == r.offerId } ?: return failure(404, "Offer not found.")
        val device = devices.find { it.id == r.deviceId } ?: return failure(404, "Device not found.")
        if (r.active && rules.any { it.active && it.id != ruleId && it.customerPrice == r.customerPrice }) {
            return failure(409, "Another active rule has this customer price.")
        }
        val time = now()
        val rule = HubRoutingRule(old?.id ?: newId(), r.customerPrice, r.active, old?.createdAt ?: time, time, HubDevice(device.id, device.deviceName), offer)
        if (old == null) rules += rule else rules[rules.indexOf(old)] = rule
        return ok(HubRoutingRuleMutationResponse(true, if (old == null) "Routing rule created." else "Routing rule updated.", rule))
    }

    private fun deleteRule(ruleId: Long): MockResponse {
        if (!rules.removeIf { it.id == ruleId }) return failure(404, "Routing rule not found.")
        return ok(HubRoutingRuleDeleteResponse(true, "Routing rule deleted."))
    }

    /** An active rule whose customerPrice is the amount gets a job for its device and offer. */
    private fun submitTransaction(r: HubIncomingTransactionRequest): MockResponse {
        if (!subscription.active) return failure(403, "HUB subscription is inactive.")
        if (r.externalTransactionId.isBlank() || r.amount <= 0) return failure(400, "Transaction id and an amount above zero are required.")
        transactionList.find { it.externalTransactionId == r.externalTransactionId }?.let {
            return ok(HubIncomingTransactionResponse(true, "Transaction already received.", true, it, jobOf(it)))
        }
        val rule = rules.find { it.active && it.customerPrice == r.amount }
        val time = now()
        val item = HubTransactionItem(
            newId(), r.source, r.externalTransactionId, r.phoneNumber, r.customerName, r.amount, if (rule == null) "UNMATCHED" else "MATCHED",
            rule?.id, rule?.offer?.id, rule?.device?.id, null, time, rule?.let { time }, null, null, time
        )
        transactionList += item
        rule?.let { addJob(item, it.offer, devices.first { d -> d.id == it.device.id }, "PENDING") }
        return ok(HubIncomingTransactionResponse(true, if (rule == null) "No routing rule matched." else "Job created.", false, item, jobOf(item)))
    }

    /** Newest first, paged by the required limit and offset. */
    private fun listTransactions(url: HttpUrl): MockResponse {
        val limit = url.queryParameter("limit")?.toIntOrNull()
        val offset = url.queryParameter("offset")?.toIntOrNull()
        if (limit == null || offset == null || limit <= 0 || offset < 0) return failure(400, "limit and offset are required.")
        return ok(HubTransactionsResponse(true, transactionList.asReversed().drop(offset).take(limit)))
    }

    /** While the subscription is inactive the job waits for renewal instead of being dispatched. */
    private fun assign(transactionId: Long, r: HubManualAssignRequest): MockResponse {
        val item = transactionList.find { it.id == transactionId } ?: return failure(404, "Transaction not found.")
        val offer = offers.find { it.id == r.offerId } ?: return failure(404, "Offer not found.")
        val device = devices.find { it.id == r.deviceId } ?: return failure(404, "Device not found.")
        if (jobOf(item) != null) return failure(409, "Transaction already assigned.")
        val waiting = !subscription.active
        val time = now()
        val assigned = item.copy(
            status = if (waiting) "PENDING_SUBSCRIPTION" else "ASSIGNED", offerId = offer.id, deviceId = device.id, assignedAt = time, updatedAt = time
        )
        transactionList[transactionList.indexOf(item)] = assigned
        addJob(assigned, offer, device, if (waiting) "PENDING_SUBSCRIPTION" else "PENDING")
        return ok(HubManualAssignResponse(true, !waiting, waiting, assigned, jobOf(assigned)))
    }

    private fun addJob(t: HubTransactionItem, offer: HubOffer, device: HubPairedDevice, status: String) {
        jobList += HubPendingItem(
            newId(), t.id, status, t.source, t.externalTransactionId, t.phoneNumber, t.customerName, t.amount,
            offer.id, offer.name, device.deviceId, device.deviceName, now()
        )
    }

    private fun jobOf(t: HubTransactionItem): HubTransactionJob? =
        jobList.find { it.hubTransactionId == t.id }?.let { HubTransactionJob(it.jobId, it.status, t.deviceId, it.offerId) }

    private fun submitMessage(r: HubForwardMessageRequest): MockResponse {
        if (!subscription.active) return failure(403, "HUB subscription is inactive.")
        if (r.clientMessageId.isBlank() || r.message.isBlank()) return failure(400, "clientMessageId and message are required.")
        messageList.find { it.item.clientMessageId == r.clientMessageId }?.let { return ok(HubForwardMessageResponse(true, true, it.item)) }
        val device = devices.find { it.id == r.deviceId } ?: return failure(404, "SPEEDSTAR device not found.")
        val stored = Message(HubForwardMessageItem(newId(), r.clientMessageId, r.sender, r.message, "PENDING"), device.deviceId)
        messageList += stored
        return ok(HubForwardMessageResponse(true, false, stored.item))
    }

    private fun listMessages(url: HttpUrl): MockResponse {
        val status = url.queryParameter("status_filter")?.trim()?.uppercase()
        val limit = url.queryParameter("limit")?.toIntOrNull() ?: 100
        val offset = url.queryParameter("offset")?.toIntOrNull() ?: 0
        if (limit <= 0 || offset < 0) return failure(400, "limit must be above zero and offset not negative.")
        val matching = messageList.map { it.item }.filter { status == null || it.status == status }
        val page = matching.drop(offset).take(limit)
        return ok(HubForwardMessagesResponse(true, page, matching.size, limit, offset, offset + page.size < matching.size))
    }

    private fun claimMessage(deviceId: String, messageId: Long): MockResponse {
        val stored = messageList.find { it.deviceId == deviceId && it.item.id == messageId } ?: return failure(404, "Message not found.")
        if (stored.item.status != "PENDING") return failure(409, "Message is not waiting.")
        val claim = UUID.randomUUID().toString()
        stored.claimToken = claim
        stored.item = stored.item.copy(status = "CLAIMED")
        return ok(HubForwardMessageClaimResponse(true, claim))
    }

    private fun completeMessage(deviceId: String, messageId: Long, claim: String?, r: HubForwardMessageCompleteRequest): MockResponse {
        val stored = messageList.find { it.deviceId == deviceId && it.item.id == messageId } ?: return failure(404, "Message not found.")
        if (stored.item.status != "CLAIMED") return failure(409, "Message is not claimed.")
        if (claim != stored.claimToken) return failure(403, "Wrong claim token.")
        if (r.status != "SENT" && r.status != "FAILED") return failure(400, "status must be SENT or FAILED.")
        stored.item = stored.item.copy(status = r.status)
        return ok(HubForwardMessageCompleteResponse(true, "Message ${r.status.lowercase()}."))
    }

    private fun device(deviceId: String) = devices.find { it.deviceId == deviceId }
    private fun newId() = ++lastId
    private fun now() = iso(Instant.now())
    private fun iso(time: Instant) = time.truncatedTo(ChronoUnit.SECONDS).toString()

    private inline fun <reified T> RecordedRequest.read(): T =
        gson.fromJson(body.readUtf8(), T::class.java) ?: throw JsonParseException("Empty body.")

    private fun ok(body: Any) = reply(200, body)
    private fun failure(code: Int, message: String) = reply(code, mapOf("success" to false, "message" to message))
    private fun reply(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
