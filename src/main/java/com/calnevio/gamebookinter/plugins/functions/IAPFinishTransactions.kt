/*
 * Runs the same query-and-acknowledge flow as the all-transactions function, but is built with a
 * payload string that parsePayload passes through unchanged as a nullable String. process launches
 * a coroutine on the injected dispatcher (IO unless a test supplies another), then creates and
 * connects a billing client. It queries active purchases, acknowledges them and sends the result
 * to Unity as JSON. The steps must stay in order because each billing call needs the connected
 * client. A failure at any step ends the coroutine with one ON_ERROR event tagged UNKNOWN.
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

class IAPFinishTransactions(
    context: Context,
    payloadString: String?,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
    ) : APIFunction<String?>(context, payloadString, EventFromUnity.IAP_FINISH_TRANSACTIONS) {

    override fun process() {
        GBLog.i("IAPFinishTransaction:process() $payload")
        // Each call gets a new scope, and process does not wait for it, so callers learn of
        // completion only through the events.
        val scope = CoroutineScope(coroutineDispatcher)

        scope.launch {

            try {
                val billingClient = gbBillingClient(
                    context = context,
                    eventSender = this@IAPFinishTransactions,
                    eventFromUnity = eventFromUnity
                )
                billingClient.gbConnect()
                val activePurchases = billingClient.gbQueryPurchasesAsync()

                GBLog.i("IAPFinishTransaction:process() - purchases: $activePurchases")

                val acknowledgedPurchases = billingClient.gbAcknowledgePurchase(activePurchases)
                sendEvent(EventToUnity.IAP_ON_TRANSACTIONS_FINISHED, acknowledgedPurchases.createJSON_Purchase())
            } catch (ex: Exception) {
                GBLog.e("IAPFinishTransaction:process(): ", ex)
                // with(GBError) brings sendError into scope, and the labelled receiver makes this
                // function the event sender.
                with(GBError) {
                    this@IAPFinishTransactions.sendError(
                        event = EventToUnity.ON_ERROR,
                        eventName = eventFromUnity.unityName,
                        reasonType = ErrorReason.UNKNOWN,
                        originalMessage = ex.toString()
                    )
                }
            }
        }
    }

    override fun parsePayload(eventPayload: String?): String? { return eventPayload }
}
