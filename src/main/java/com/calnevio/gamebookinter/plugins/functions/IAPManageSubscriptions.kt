/*
 * Opens the Play Store subscription management page and reports the user's active purchases to
 * Unity. process launches a coroutine on the injected dispatcher, builds and connects a billing
 * client, and queries active purchases. It passes them to openSubs, which picks and starts the
 * page, then sends them to Unity as JSON. openSubs catches its own failures and only logs them, so
 * the IAP_ON_SHOW_MANAGE_SUBSCRIPTIONS_SHEET event is sent even when no page opened. Only errors
 * from the billing steps produce ON_ERROR.
 */
package com.calnevio.gamebookinter.plugins.functions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.android.billingclient.api.Purchase
import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.functions.helpers.createJSON_Purchase
import com.calnevio.gamebookinter.plugins.functions.helpers.gbBillingClient
import com.calnevio.gamebookinter.plugins.functions.helpers.gbConnect
import com.calnevio.gamebookinter.plugins.functions.helpers.gbQueryPurchasesAsync
import com.calnevio.gamebookinter.plugins.values.ErrorReason
import com.calnevio.gamebookinter.plugins.values.EventFromUnity
import com.calnevio.gamebookinter.plugins.values.EventToUnity
import com.calnevio.gamebookinter.plugins.values.GBError

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IAPManageSubscriptions(
    context: Context,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
): APIFunction<Unit>(context, eventFromUnity = EventFromUnity.IAP_MANAGE_SUBSCRIPTIONS) {

    override fun process() {
        GBLog.i("IAPManageSubscriptions:process() $payload")
        val scope = CoroutineScope(coroutineDispatcher)

        scope.launch {
            try {
                val billingClient = gbBillingClient(
                    context = context,
                    eventSender = this@IAPManageSubscriptions,
                    eventFromUnity = eventFromUnity
                )
                billingClient.gbConnect()
                val activePurchases = billingClient.gbQueryPurchasesAsync()

                GBLog.i("IAPManageSubscriptions:process() - purchases: $activePurchases")
                // Purchases are not acknowledged here; they only decide which page opens.
                openSubs(activePurchases)
                sendEvent(EventToUnity.IAP_ON_SHOW_MANAGE_SUBSCRIPTIONS_SHEET, activePurchases.createJSON_Purchase())
            } catch (ex: Exception) {
                GBLog.e("IAPManageSubscriptions:process() - unknown error: ", ex)
                with(GBError) {
                    this@IAPManageSubscriptions.sendError(
                        event = EventToUnity.ON_ERROR,
                        eventName = eventFromUnity.unityName,
                        reasonType = ErrorReason.UNKNOWN,
                        originalMessage = ex.toString()
                    )
                }
            }
        }
    }

    /**
     * No payload is expected, so parsing does nothing.
     */
    override fun parsePayload(eventPayload: String?) {
    }

    /**
     * The context must be an Activity; any other context makes the cast throw, and the general
     * catch logs it.
     */
    fun openSubs(purchases: List<Purchase>) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // With exactly one purchase, link straight to that subscription's page
            if (purchases.size == 1) {
                // Uses the first product of the single purchase; a purchase with no products
                // throws here, and the error is logged rather than rethrown.
                val sku = purchases.first().products.first()
                intent.data =
                    Uri.parse("https://play.google.com/store/account/subscriptions?sku=$sku&package=com.calnevio.gamebookInter")
            } else {
                // Zero or several purchases fall back to the general list; for example, two
                // subscriptions open the list page with no sku.
                intent.data =
                    Uri.parse("https://play.google.com/store/account/subscriptions")
            }

            (context as Activity).startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            GBLog.e("IAPManageSubscriptions:openSubs() - activity not found: ", ex)
        } catch (ex: Exception) {
            GBLog.e("IAPManageSubscriptions:openSubs() - unknown error: ", ex)
        }
    }
}
