/*
 * Handles Unity's IAP configure request. The payload is decoded into a list of ProductId, and
 * process then runs on a background coroutine. That coroutine creates a billing client, connects
 * it, fetches product details for those ids and the existing purchases, and pairs each product
 * with its purchase. The combined JSON is sent to Unity as IAP_PRODUCTS_FETCHED. Any failure along
 * that chain is reported as an ON_ERROR event instead, with the payload attached as metadata.
 */
package com.calnevio.gamebookinter.plugins.functions

import android.content.Context
import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.functions.helpers.GbJson
import com.calnevio.gamebookinter.plugins.functions.helpers.createJSON_ProductDetails_Purchase
import com.calnevio.gamebookinter.plugins.functions.helpers.gbBillingClient
import com.calnevio.gamebookinter.plugins.functions.helpers.gbConnect
import com.calnevio.gamebookinter.plugins.functions.helpers.gbQueryBillingProducts
import com.calnevio.gamebookinter.plugins.functions.helpers.gbQueryPurchasesAsync
import com.calnevio.gamebookinter.plugins.values.ErrorReason
import com.calnevio.gamebookinter.plugins.values.EventFromUnity
import com.calnevio.gamebookinter.plugins.values.EventToUnity
import com.calnevio.gamebookinter.plugins.values.GBError
import com.calnevio.gamebookinter.plugins.values.GbNoProductsFoundException
import com.calnevio.gamebookinter.plugins.values.GbUnsupportedPayloadFormatException
import com.calnevio.gamebookinter.plugins.values.ProductId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * coroutineDispatcher defaults to Dispatchers.IO, and every process call launches on it, so
 * callers can supply another dispatcher to control where the billing work runs.
 */
class IAPConfigure(
    context: Context,
    payloadString: String?,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) : APIFunction<List<ProductId>>(context, payloadString, EventFromUnity.IAP_CONFIGURE) {

    @Throws(GbUnsupportedPayloadFormatException::class)
    override fun parsePayload(eventPayload: String?): List<ProductId> {
        try {
            // The payload must be a JSON array of ProductId values. A null payload fails at the !!
            // with a NullPointerException, which the catch below turns into the same format
            // exception as malformed JSON.
            return GbJson.json.decodeFromString(ListSerializer(ProductId.serializer()), eventPayload!!)
        }  catch ( e : Exception) {
            throw GbUnsupportedPayloadFormatException(e.toString())
        }
    }

    override fun process() {
        GBLog.i("IAPConfigure:process() payload parsed $payload" )
        // A new scope is built on each call and not kept, so process returns at once and results
        // reach Unity only through sendEvent or sendError from inside the coroutine.
        CoroutineScope(coroutineDispatcher).launch {
            try {
                // Create the billing client
                val gbBillingClient = gbBillingClient(
                    context,
                    this@IAPConfigure,
                    eventFromUnity
                )

                // Establish connection to the Google Play Billing store
                gbBillingClient.gbConnect()

                // Query available product details
                val productDetailsList = gbBillingClient.gbQueryBillingProducts(
                    payload
                )

                // Check any previous purchases
                val subProducts = gbBillingClient.gbQueryPurchasesAsync()
                // Each purchase is keyed by its first product id. If two purchases share that id
                // the later one wins, and a purchase with an empty products list throws here and
                // is reported as UNKNOWN.
                val purchasesByProduct = subProducts.associateBy { it.products.first() }

                // Create a JSON response packet to send back to Unity with product details and
                // any associated purchase
                val productsPluginJSON = productDetailsList
                    // Find their matching Purchase, if it exists
                    .map { productDetails ->
                        ProductPurchaseInfo(productDetails, purchasesByProduct[productDetails.productId])
                    }
                    .createJSON_ProductDetails_Purchase()

                // Send product details to Unity
                GBLog.i("IAPConfigure:process() - products: $productsPluginJSON" )
                sendEvent(EventToUnity.IAP_PRODUCTS_FETCHED, productsPluginJSON)
            } catch (e: GbNoProductsFoundException) {
                // This catch must come before the generic Exception catch so that a failed product
                // lookup is reported as NO_PRODUCTS_FOUND rather than UNKNOWN.
                GBLog.e("IAPConfigure:process() - no products found:", e)
                with(GBError) {
                    this@IAPConfigure.sendError(
                        EventToUnity.ON_ERROR, eventName = eventFromUnity.unityName,
                        reasonType = ErrorReason.NO_PRODUCTS_FOUND, originalMessage = e.toString(),
                        metadata = mapOf("payload" to payload.toString())
                    )
                }
            } catch (e: Exception) {
                GBLog.e("IAPConfigure:process() - unknown error:", e)
                with(GBError) {
                    this@IAPConfigure.sendError(
                        EventToUnity.ON_ERROR, eventName = eventFromUnity.unityName,
                        reasonType = ErrorReason.UNKNOWN, originalMessage = e.toString(),
                        metadata = mapOf("payload" to payload.toString())
                    )
                }
            }
        }
    }
}
