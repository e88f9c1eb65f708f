package com.norretec.bingwaspeedstarhub

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telephony.GsmAlphabet
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The host's part for a test: the keystore stand-in registered, the HUB stand-in started and reset,
 * and, when asked, a session signed in through HubAccountRepository. Order it before an activity rule.
 */
class HubTestRule(private val signedIn: Boolean = false) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        AndroidKeyStoreStandIn.register()
        HubServerStandIn.start()
        HubServerStandIn.reset()
        if (signedIn) signIn()
    }

    /** Signs in with the HUB stand-in's account through HubAccountRepository, as the sign-in form does. */
    fun signIn() {
        runBlocking { HubAccountRepository.login(context, HubServerStandIn.EMAIL, HubServerStandIn.PASSWORD).getOrThrow() }
    }

    /** Waits for work that runs on background threads, such as the queue drains. */
    fun awaitCondition(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not met within $timeoutMs ms." }
            Thread.sleep(50)
        }
    }

    /** Broadcasts [body] from MPESA while unpaid, and waits until the queue's drain has logged the
     * HUB's refusal (it does so once its attempt is over). */
    fun receiveSmsWhileUnpaid(body: String) {
        context.sendBroadcast(smsReceived(body))
        shadowOf(Looper.getMainLooper()).idle()
        awaitCondition { ShadowLog.getLogsForTag("HubIncomingQueue").any { "HUB subscription is inactive." in it.msg } }
    }

    /** Points the app's shared HubApiService at [server] for [block] only, then back at the stand-in
     * (HubApiClient builds its service once per run, so it is swapped in place). */
    suspend fun withServer(server: MockWebServer, block: suspend () -> Unit) {
        val lazy = HubApiClient::class.java.getDeclaredField("api\$delegate").apply { isAccessible = true }.get(null)
        val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        val standIn = value.get(lazy)
        value.set(lazy, Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory.create()).build().create(HubApiService::class.java))
        try { block() } finally { value.set(lazy, standIn) }
    }
}

/** Waits until a node shows [text], or text containing it with [substring]. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Opens a drawer entry as a user would, once the app has left its session check. */
fun AndroidComposeTestRule<*, *>.openScreen(title: String) {
    waitUntil(10_000) { onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("Menu").performClick()
    onAllNodesWithText(title).filterToOne(hasClickAction()).performScrollTo().performClick()
}

/** Pairs a SPEEDSTAR device as the device itself would: the hub makes a code, the device claims it. */
fun pairDevice(context: Context, deviceId: String = "device-id"): HubPairedDevice = runBlocking {
    val code = HubDeviceRepository.createPairingCode(context).getOrThrow().pairingCode
    HubApiClient.api.claimHubPairing(HubAuthSessionStorage.getBearerToken(context)!!, HubPairingClaimRequest(code, deviceId)).body()!!.device!!
}

/** An SMS_RECEIVED broadcast as the platform sends it: one GSM 7-bit SMS-DELIVER PDU from MPESA,
 * or from the phone number [phone]. */
fun smsReceived(body: String, phone: String? = null): Intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
    .putExtra("format", "3gpp")
    .putExtra(
        "pdus",
        arrayOf<Any>(
            // No SMSC; SMS-DELIVER from the alphanumeric address MPESA or a BCD number; time 2026-01-15 10:30 UTC.
            byteArrayOf(0, 4) +
                (if (phone == null) byteArrayOf(9, 0xD0.toByte()) + GsmAlphabet.stringToGsm7BitPacked("MPESA").drop(1)
                else byteArrayOf(phone.count(Char::isDigit).toByte()) + PhoneNumberUtils.numberToCalledPartyBCD(phone, PhoneNumberUtils.BCD_EXTENDED_TYPE_EF_ADN)) +
                byteArrayOf(0, 0, 0x62, 0x10, 0x51, 0x01, 0x03, 0, 0) + GsmAlphabet.stringToGsm7BitPacked(body)
        )
    )
