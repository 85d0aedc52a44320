/*
 * Finishes every pending in-app purchase when Unity asks, then reports the result back as JSON. A
 * coroutine runs on the injected dispatcher (IO by default) and builds a billing client through
 * the shared helpers. It connects the client, queries active purchases, acknowledges them and
 * sends the acknowledged list to Unity. The calls must run in that order, since the query and the
 * acknowledgement both need the connected client. Any exception along the path becomes a single
 * ON_ERROR event carrying the Unity event name and the exception text.
 */
package com.calnevio.gamebookinter.plugins.functions

import android.content.Context

import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.functions.helpers.createJSON_Purchase
import com.calnevio.gamebookinter.plugins.functions.helpers.gbAcknowledgePurchase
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

class IAPFinishAllTransactions(
    context: Context,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) : APIFunction<Unit>(context, eventFromUnity = EventFromUnity.IAP_FINISH_ALL_TRANSACTIONS) {

    override fun process() {
        GBLog.i("IAPFinishAllTransactions:process() $payload")
        // process returns at once and the work runs in this scope, so results reach Unity only
        // through sendEvent or sendError.
        val scope = CoroutineScope(coroutineDispatcher)

        scope.launch {

            try {
                val billingClient = gbBillingClient(
                    context = context,
                    eventSender = this@IAPFinishAllTransactions,
                    eventFromUnity = eventFromUnity
                )
                billingClient.gbConnect()
                val activePurchases = billingClient.gbQueryPurchasesAsync()

                GBLog.i("IAPFinishAllTransactions:process() - purchases: $activePurchases")

                // The event carries what gbAcknowledgePurchase returned, not the raw query list,
                // so Unity sees the acknowledgement result.
                val acknowledgedPurchases = billingClient.gbAcknowledgePurchase(activePurchases)
                sendEvent(EventToUnity.IAP_ON_TRANSACTIONS_FINISHED, acknowledgedPurchases.createJSON_Purchase())
            } catch (ex: Exception) {
                GBLog.e("IAPFinishAllTransactions:process(): ", ex)
                with(GBError) {
                    this@IAPFinishAllTransactions.sendError(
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
     * The payload type is Unit, so there is nothing to parse.
     */
    override fun parsePayload(eventPayload: String?) {
    }
}
