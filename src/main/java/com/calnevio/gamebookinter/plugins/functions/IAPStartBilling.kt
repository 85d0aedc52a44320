/*
 * Starts a purchase, or a change of subscription, that Unity requests. The JSON payload is decoded
 * into StartBillingPayload while the object is being built, so bad input fails there before
 * process is ever called. process then runs on a background coroutine. It connects a billing
 * client, reads the active purchases and the details of the requested product, and then either
 * replaces the current subscription or opens a new billing flow. The billing result is only logged
 * here, and any failure is sent to Unity as ON_ERROR together with the payload.
 */
package com.calnevio.gamebookinter.plugins.functions

import android.content.Context
import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.functions.helpers.GbJson
import com.calnevio.gamebookinter.plugins.functions.helpers.gbBillingClient
import com.calnevio.gamebookinter.plugins.functions.helpers.gbConnect
import com.calnevio.gamebookinter.plugins.functions.helpers.gbQueryBillingProducts
import com.calnevio.gamebookinter.plugins.functions.helpers.gbReplaceSubscription
import com.calnevio.gamebookinter.plugins.functions.helpers.gbStartBillingFlow
import com.calnevio.gamebookinter.plugins.functions.helpers.gbQueryPurchasesAsync
import com.calnevio.gamebookinter.plugins.values.ErrorReason
import com.calnevio.gamebookinter.plugins.values.EventFromUnity
import com.calnevio.gamebookinter.plugins.values.EventToUnity
import com.calnevio.gamebookinter.plugins.values.GBError
import com.calnevio.gamebookinter.plugins.values.GbNoProductsFoundException
import com.calnevio.gamebookinter.plugins.values.GbUnsupportedPayloadFormatException
import com.calnevio.gamebookinter.plugins.values.StartBillingPayload
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IAPStartBilling(
    context: Context,
    payloadString: String?,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : APIFunction<StartBillingPayload>(context, payloadString, EventFromUnity.IAP_START_PURCHASE) {

    /**
     * Parsing happens eagerly, so the constructor throws on a malformed payload.
     */
    override val payload = parsePayload(payloadString)

    override fun parsePayload(eventPayload: String?): StartBillingPayload {
        return try {
            // On null input, !! throws a NullPointerException, and the catch below wraps it into
            // the same unsupported-format exception as a JSON error.
            GbJson.json.decodeFromString(eventPayload!!)
        } catch (ex: Exception) {
            throw GbUnsupportedPayloadFormatException(ex.toString())
        }
    }

    override fun process() {
        GBLog.i("IAPStartBilling:process() payload parsed $payload")

        CoroutineScope(coroutineDispatcher).launch {
            try {
                gbBillingClient(context = context, eventSender = this@IAPStartBilling, eventFromUnity).run {
                    gbConnect()
                    // These purchases are read first because, together with replacementMode, they
                    // decide which branch runs below.
                    val activePurchases = gbQueryPurchasesAsync()
                    val productId = payload.productId
                    // Only the first product detail is used. If the returned list were empty,
                    // first() would throw NoSuchElementException, which the general catch reports
                    // as UNKNOWN.
                    val productDetails = gbQueryBillingProducts(listOf(productId)).first()

                    // With one owned purchase and a replacementMode set, the subscription is
                    // replaced. With no owned purchases, or with replacementMode null, a fresh
                    // billing flow starts even if something is already owned.
                    if (activePurchases.isNotEmpty() && payload.replacementMode != null) {
                        // call change subscription plan
                        gbReplaceSubscription(
                            activePurchases,
                            productDetails,
                            payload.offerIdToken.raw,
                            payload.replacementMode,
                            context
                        ).also { billingResult ->
                            GBLog.i("IAPStartBilling:process() - replacement billingResult: $billingResult")
                        }
                    } else {
                        // start payment process
                        gbStartBillingFlow(
                            productDetails,
                            payload.offerIdToken.raw,
                            context,
                        ).also { billingResult ->
                            GBLog.i("IAPStartBilling:process() - start purchace billingResult: $billingResult")
                        }
                    }
                }
            } catch (ex: GbNoProductsFoundException) {
                // This catch comes before the general one so that a missing product is reported as
                // PRODUCT_NOT_FOUND rather than UNKNOWN.
                GBLog.e("IAPStartBilling:process() - products not found: ", ex)
                with(GBError) {
                    // The parsed payload goes along as metadata so that Unity can tell which
                    // request failed.
                    this@IAPStartBilling.sendError(
                        EventToUnity.ON_ERROR,
                        eventName = eventFromUnity.unityName,
                        reasonType = ErrorReason.PRODUCT_NOT_FOUND,
                        originalMessage = ex.toString(),
                        metadata = mapOf("payload" to payload)
                    )
                }
            } catch (ex: Exception) {
                // All other failures, from connecting, querying or launching the flow, end up here
                // and are reported as UNKNOWN.
                GBLog.e("IAPStartBilling:process() - unknown error: ", ex)
                with(GBError) {
                    this@IAPStartBilling.sendError(
                        EventToUnity.ON_ERROR,
                        eventName = eventFromUnity.unityName,
                        reasonType = ErrorReason.UNKNOWN,
                        originalMessage = ex.toString(),
                        metadata = mapOf("payload" to payload)
                    )
                }
            }
        }
    }
}
