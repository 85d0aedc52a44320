/*
 * Drives the plug-in's in-app purchase events end to end through BridgeTestSupport, with
 * StoreStandIn as the store behind the billing client. The tests cover product fetching, location,
 * restore and history, acknowledging, buying, and replacing a subscription. They also cover the
 * error answers and the answers that are dropped when there is no listener or no context. Each
 * test seeds purchases, sends an event and reads the named answer as JSON.
 */
package com.calnevio.gamebookinter.plugins

import android.content.Intent
import android.os.Looper
import com.android.billingclient.api.StoreStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GGBPluginInterfaceTest : BridgeTestSupport() {

    /**
     * Reads a JSON array of purchases and gives their purchaseToken values in order.
     */
    private fun tokens(json: String?) = JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("purchaseToken") } }

    @Test
    fun fetchProductsPairsEachProductWithItsPurchase() {
        purchase("premium_monthly", "held", acknowledged = true)
        // Only premium_monthly is held, so only the first entry of the two carries a purchase.
        val products = JSONArray(send("iap_fetch_products", """["premium_monthly","premium_yearly"]""", "iap_on_products_fetched"))
        assertEquals(2, products.length())
        assertEquals("premium_monthly", products.getJSONObject(0).getJSONObject("product").getString("productId"))
        assertEquals("held", products.getJSONObject(0).getJSONObject("purchase").getString("purchaseToken"))
        assertEquals("premium_yearly", products.getJSONObject(1).getJSONObject("product").getString("productId"))
        assertFalse(products.getJSONObject(1).has("purchase"))
        // Every billing client built shows the in-app messages, and none needs action here.
        assertEquals("""{"responseCode":"no_action_needed","purchaseToken":null}""", await("iap_on_app_message"))
    }

    @Test
    fun userLocationGivesDeviceCountriesAndThePurchaseCountry() {
        // The account id "DE-4711" is expected to come back as the productLocale "DE".
        purchase("premium_monthly", "held", acknowledged = true, accountId = "DE-4711")
        val location = JSONObject(send("iap_user_location", null, "iap_on_user_location"))
        // Robolectric's default locale is en-US, which gives the device country list ["US"].
        assertEquals("""["US"]""", location.getJSONArray("deviceLocale").toString())
        assertEquals("DE", location.getString("productLocale"))
    }

    @Test
    fun restoreAndHistoryListThePurchasesHeld() {
        purchase("premium_monthly", "held", acknowledged = true)
        assertEquals(listOf("held"), tokens(send("iap_restore_purchases_manually", null, "iap_on_manual_purchase_restoration")))
        assertEquals(listOf("held"), tokens(send("iap_fetch_purchase_history", null, "iap_on_fetch_purchase_history")))
    }

    @Test
    fun manageSubscriptionsOpensTheStorePageOfTheOnePurchase() {
        purchase("premium_monthly", "held", acknowledged = true)
        // The one held purchase chooses the store page; its productId must appear as the sku query
        // parameter of the started VIEW intent.
        assertEquals(listOf("held"), tokens(send("iap_show_manage_subscriptions_sheet", null, "iap_on_show_manage_subscriptions_sheet")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("premium_monthly", intent.data!!.getQueryParameter("sku"))
    }

    @Test
    fun finishTransactionsAcknowledgesWhatIsUnacknowledged() {
        purchase("premium_monthly", "first", acknowledged = false)
        // finish_all acknowledges "first". A second purchase then proves that finish_transactions
        // ignores its payload, here "any text", and acknowledges "second".
        assertEquals(listOf("first"), tokens(send("iap_finish_all_unfinished_transactions", null, "iap_on_transactions_finished")))
        purchase("premium_yearly", "second", acknowledged = false)
        assertEquals(listOf("second"), tokens(send("iap_finish_transactions", "any text", "iap_on_transactions_finished")))
        val held = JSONArray(send("iap_restore_purchases_manually", null, "iap_on_manual_purchase_restoration"))
        // Restoring afterwards shows that both purchases stayed held and are now acknowledged.
        assertTrue(held.getJSONObject(0).getBoolean("acknowledged") && held.getJSONObject(1).getBoolean("acknowledged"))
    }

    @Test
    fun purchaseIsCancelledUnlessPaid() {
        val start = """{"productId":"premium_yearly","offerIdToken":"premium-yearly-base"}"""
        // No payment has been approved yet, so the store cancels the purchase and the plug-in
        // answers on_error with userCancelled.
        assertEquals("userCancelled", JSONObject(send("iap_start_purchase", start, "on_error")).getString("reasonType"))

        StoreStandIn.approvePayment()
        val bought = JSONArray(send("iap_start_purchase", start, "iap_on_process_purchase")).getJSONObject(0)
        assertEquals("premium_yearly", bought.getString("productId"))
        // A freshly bought purchase is unacknowledged until transactions are finished.
        assertFalse(bought.getBoolean("acknowledged"))
    }

    @Test
    fun purchaseWithReplacementModeReplacesTheActiveSubscription() {
        purchase("premium_monthly", "old", acknowledged = true)
        StoreStandIn.approvePayment()
        // With replacementMode 2, the held "old" token is handed over as the purchase to replace.
        // Restore then lists only the new token.
        val start = """{"productId":"premium_yearly","offerIdToken":"premium-yearly-base","replacementMode":2}"""
        val bought = JSONArray(send("iap_start_purchase", start, "iap_on_process_purchase")).getJSONObject(0)
        assertEquals(
            listOf(bought.getString("purchaseToken")),
            tokens(send("iap_restore_purchases_manually", null, "iap_on_manual_purchase_restoration"))
        )
    }

    @Test
    fun badRequestsAnswerWithTheirError() {
        // An unknown event is answered with its own name as the payload.
        assertEquals("no_such_event", send("no_such_event", "{}", "unsupported_event"))

        val malformed = JSONObject(send("iap_fetch_products", "not json", "on_error"))
        // A payload that is not JSON gives reasonType unknown and names the event that failed.
        assertEquals("iap_fetch_products" to "unknown", malformed.getString("eventName") to malformed.getString("reasonType"))

        val unknownIds = JSONObject(send("iap_configure", """["no_such_product"]""", "on_error"))
        assertEquals("noProductsFound", unknownIds.getString("reasonType"))

        val unknownProduct = JSONObject(send("iap_start_purchase", """{"productId":"no_such_product","offerIdToken":"x"}""", "on_error"))
        assertEquals("productNotFound", unknownProduct.getString("reasonType"))
        // The error's metadata repeats the request payload, so the unknown productId can be found
        // in it.
        assertTrue(JSONObject(unknownProduct.getString("metadata")).getString("payload").contains("no_such_product"))
    }

    @Test
    fun answersWithoutListenerOrContextAreDropped() {
        // A plug-in with no context set gets this event, which is expected to end as a dropped
        // answer.
        GGBPluginInterface().sendEvent("iap_restore_purchases_manually", null)
        // Clears the listener on the shared dispatcher by reflection, so the answers to the next
        // event have nowhere to go.
        NativeEventDispatcher::class.java.getDeclaredField("_eventListener").apply { isAccessible = true }
            .set(NativeEventDispatcher.shared, null)
        plugin.sendEvent("iap_restore_purchases_manually", null)
        // The in-app message and the restoration are both logged as dropped.
        val deadline = System.currentTimeMillis() + 5000
        // Waits until two answers have been logged as dropped, or until 5 seconds have passed.
        while (ShadowLog.getLogs().count { it.throwable?.message == "No event listener set" } < 2 &&
            System.currentTimeMillis() < deadline) Thread.sleep(5)
        // Setting the listener again and idling shows that dropped answers are not replayed later.
        plugin.setEventListener(listener)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Pair<String, String?>>(), answers)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
