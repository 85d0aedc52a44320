/*
 * Answers Unity's fetch-history request, which carries no payload. process launches a background
 * coroutine that creates and connects a billing client, then asks for the subscription purchase
 * history. The result arrives in the query's callback, which sends IAP_ON_FETCH_HISTORY with the
 * records as JSON, or with null when the lookup fails or returns no list. Errors thrown while
 * creating or connecting the client are sent as ON_ERROR with reason UNKNOWN.
 */
package com.calnevio.gamebookinter.plugins.functions

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.functions.helpers.createJSON
import com.calnevio.gamebookinter.plugins.functions.helpers.gbBillingClient
import com.calnevio.gamebookinter.plugins.functions.helpers.gbConnect
import com.calnevio.gamebookinter.plugins.values.ErrorReason
import com.calnevio.gamebookinter.plugins.values.EventFromUnity
import com.calnevio.gamebookinter.plugins.values.EventToUnity
import com.calnevio.gamebookinter.plugins.values.GBError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class IAPFetchHistory(
    context: Context,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) : APIFunction<Unit>(context, null, EventFromUnity.IAP_FETCH_HISTORY) {

    /**
     * Returns Unit because the constructor passes a null payload and nothing is read from it.
     */
    override fun parsePayload(eventPayload: String?) {
        // No payload for this function
    }

    override fun process() {
        GBLog.i("IAPFetchHistory:process() - $payload")
        CoroutineScope(coroutineDispatcher).launch {
            try {
                val gbBillingClient = gbBillingClient(context, this@IAPFetchHistory, eventFromUnity)

                gbBillingClient.gbConnect()

                // Build query parameters for the subscription purchase history
                val queryPurchaseHistoryParams =
                    QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()

                // Query purchase history
                gbBillingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams) { billingResult: BillingResult, purchaseHistoryRecords: MutableList<PurchaseHistoryRecord>? ->
                    // If looking up previous purchases was unsuccessful, report an empty result
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        GBLog.w("IAPFetchHistory:process()",
                            "Error retrieving purchase history")
                        // A failed lookup is sent as the normal history event with null data
                        // rather than as ON_ERROR, so Unity sees it the same way as a null record
                        // list.
                        sendEvent(EventToUnity.IAP_ON_FETCH_HISTORY, null)
                        return@queryPurchaseHistoryAsync
                    } else {
                        GBLog.i("IAPFetchHistory:process() - purchases: ${purchaseHistoryRecords?.createJSON()}")
                        sendEvent(EventToUnity.IAP_ON_FETCH_HISTORY, purchaseHistoryRecords?.createJSON())
                    }
                }
            } catch (e: Exception) {
                // Failures from client creation or connection land here. Unlike IAPConfigure, no
                // payload metadata is attached to the error.
                GBLog.e("IAPFetchHistory:process(): ", e)
                with(GBError) {
                    this@IAPFetchHistory.sendError(EventToUnity.ON_ERROR, eventName = eventFromUnity.unityName,
                        reasonType = ErrorReason.UNKNOWN, originalMessage = e.toString())
                }
            }
        }
    }
}
