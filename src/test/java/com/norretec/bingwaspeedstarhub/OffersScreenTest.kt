/*
 * Takes one routing rule through its whole life on the Offers screen. It is created from the first
 * offer and the only paired device. A second save with the same price is refused, the price is
 * edited, the rule is switched off, and it is deleted after a confirm dialog. pick opens a
 * dropdown by its label and taps the entry inside the popup. fillAndSave chains two picks, the
 * price and Save, and scrolls to every control first because the form can run below the screen.
 */
package com.norretec.bingwaspeedstarhub

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OffersScreenTest {
    @get:Rule(order = 0)
    val hub = HubTestRule(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun pick(menu: String, item: String) {
        compose.onNodeWithText(menu).performScrollTo().performClick()
        // Limiting the match to popup descendants keeps a rule card or the field label that shows
        // the same text from being tapped.
        compose.onNode(hasText(item, substring = true) and hasAnyAncestor(isPopup())).performClick()
    }

    private fun fillAndSave(offer: String, device: String, price: String) {
        pick("Choose offer", offer)
        pick("Choose device", device)
        compose.onNodeWithText("Customer price (KSh)").performScrollTo().performTextInput(price)
        compose.onNodeWithText("Save").performScrollTo().performClick()
    }

    @Test
    fun createEditDisableAndDeleteARule() {
        pairDevice(hub.context)
        // The names come from the app's own repository calls, so the test picks what the screen
        // lists, whatever offers are seeded.
        val (offer, device) = runBlocking {
            HubRoutingRepository.getOffers(hub.context).getOrThrow().first().name to
                HubRoutingRepository.getDevices(hub.context).getOrThrow().single().deviceName
        }
        compose.openScreen("Offers")
        compose.awaitText("No routing rules yet.", substring = true)

        fillAndSave(offer, device, "150")
        compose.awaitText("Routing rule saved.", substring = true)
        compose.onNodeWithText("Customer pays KSh 150").assertExists()

        // Same offer, device and price while the first rule is still active, so the save must be
        // refused.
        fillAndSave(offer, device, "150")
        compose.awaitText("This customer price already has an active routing rule.", substring = true)

        compose.onNodeWithText("Edit").performScrollTo().performClick()
        compose.onNodeWithText("Customer price (KSh)").performScrollTo().performTextReplacement("200")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.awaitText("Routing rule updated.", substring = true)
        compose.onNodeWithText("Customer pays KSh 200").assertExists()

        // onNode needs exactly one match, so the rule's active switch must be the only toggleable
        // node here.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.awaitText("Routing rule disabled.", substring = true)

        compose.onNodeWithText("Delete").performScrollTo().performClick()
        // With the dialog open, Delete shows twice; the ancestor match taps the dialog's confirm
        // button.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        compose.awaitText("Routing rule deleted.", substring = true)
        compose.onNodeWithText("No routing rules yet.").assertExists()
    }
}
