/*
 * Handles a restore-purchases request from Unity and ignores any payload. process starts a
 * coroutine on the injected dispatcher, which is IO by default, and returns at once. The coroutine
 * builds a billing client that reports through this function, connects it, queries the purchases
 * the user currently owns and sends them to Unity as JSON under IAP_PURCHASES_RESTORED. Any
 * exception along that path is logged and sent as an ON_ERROR event with reason UNKNOWN.
 */
package com.calnevio.gamebookinter.plugins.functions

import android.content.Context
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* Void payload */
class IAPRestorePurchases(
    context: Context,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : APIFunction<Unit>(context, null, EventFromUnity.IAP_RESTORE_PURCHASES) {
    /**
     * Every input, null included, maps to Unit, so parsing this request can never fail.
     */
    override fun parsePayload(eventPayload: String?) = Unit

    override fun process() {
        GBLog.i("IAPRestorePurchases:process() - $payload")

        // A new scope is created on each call, so results reach Unity only through the events sent
        // below and never through a return value.
        CoroutineScope(coroutineDispatcher).launch {
            try {
                gbBillingClient(context, eventSender = this@IAPRestorePurchases, eventFromUnity).run {
                    // Connecting comes first so that the purchase query runs on a connected
                    // client.
                    gbConnect()
                    gbQueryPurchasesAsync().also { purchases ->
                        GBLog.i("IAPRestorePurchases:process() - purchases: $purchases")
                        sendEvent(EventToUnity.IAP_PURCHASES_RESTORED, purchases.createJSON_Purchase())
                    }
                }
            } catch (ex: Exception) {
                // This catches failures from connecting, querying or building the JSON, so Unity
                // gets an error event instead of no answer at all.
                GBLog.e("IAPRestorePurchases:process(): ", ex)
                with(GBError) {
                    this@IAPRestorePurchases.sendError(
                        EventToUnity.ON_ERROR,
                        eventName = eventFromUnity.unityName,
                        reasonType = ErrorReason.UNKNOWN,
                        originalMessage = ex.toString()
                    )
                }
            }
        }
    }
}
