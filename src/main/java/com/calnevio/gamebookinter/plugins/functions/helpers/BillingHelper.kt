/*
 * Wraps the Play Billing client for a Unity bridge: it connects, queries subscription products and
 * purchases, launches purchase and replacement flows, acknowledges purchases and shows
 * transactional in-app messages. Callback-based billing calls are turned into suspend functions
 * through continuations, while purchase updates and in-app message outcomes are pushed to Unity as
 * JSON events through EventSender, with failures sent as ON_ERROR events carrying an ErrorReason.
 * The client should be connected with gbConnect before the query, flow and acknowledge helpers are
 * used. The helpers at the end turn products and purchases into JSON strings or arrays for those
 * events.
 */
package com.calnevio.gamebookinter.plugins.functions.helpers

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.calnevio.gamebookinter.plugins.EventSender
import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.functions.ProductPurchaseInfo
import com.calnevio.gamebookinter.plugins.values.ErrorReason
import com.calnevio.gamebookinter.plugins.values.EventFromUnity
import com.calnevio.gamebookinter.plugins.values.EventToUnity.IAP_ON_APP_MESSAGE
import com.calnevio.gamebookinter.plugins.values.EventToUnity.IAP_PROCESS_PURCHASE
import com.calnevio.gamebookinter.plugins.values.EventToUnity.ON_ERROR
import com.calnevio.gamebookinter.plugins.values.GBError
import com.calnevio.gamebookinter.plugins.values.GbNoProductsFoundException
import com.calnevio.gamebookinter.plugins.values.ProductId
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.put

/**
 * Returns the client held by BillingClientSingleton, passing along the sender and Unity event that
 * its listeners report through.
 */
internal fun gbBillingClient(
    context: Context,
    eventSender: EventSender,
    eventFromUnity: EventFromUnity
): BillingClient {
    return BillingClientSingleton.getBillingClient(context, eventSender, eventFromUnity)
}

/**
 * Builds the listener that turns each purchase update into exactly one Unity event: a purchase
 * list on OK, or an ON_ERROR event tagged with the Unity name of eventFromUnity otherwise.
 */
internal fun gbPurchasesUpdatedListener(
    eventSender: EventSender,
    eventFromUnity: EventFromUnity
) =
    PurchasesUpdatedListener { output, purchases ->
        GBLog.i("BillingHelper:gbPurchasesUpdatedListener() - output: $output, $purchases")
        // If building an error's metadata throws, for example because a purchase's originalJson
        // fails to parse, the catch below sends a plain UNKNOWN error without metadata instead.
        try {
            when (output.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // Keeps only purchases in the PURCHASED state that are not yet acknowledged; a
                    // null or fully filtered list still sends the event, with the payload "[]".
                    val acknowledgedPurchases =
                        purchases
                            ?.filter { it.purchaseState == PurchaseState.PURCHASED }
                            ?.filter { !it.isAcknowledged }.orEmpty()
                            .createJSON_Purchase()
                    GBLog.i("BillingHelper:gbPurchasesUpdatedListener() - iap_process_purchase: $acknowledgedPurchases")
                    eventSender.sendEvent(IAP_PROCESS_PURCHASE, acknowledgedPurchases)
                }

                // Cancellation, unavailable billing and any other code each produce one error
                // event, carrying the raw BillingResult text and all received purchases as a JSON
                // array.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    GBLog.w("BillingHelper:gbPurchasesUpdatedListener() - user cancelled")
                    with(GBError) {
                        eventSender.sendError(
                            event = ON_ERROR,
                            eventName = eventFromUnity.unityName,
                            reasonType = ErrorReason.USER_CANCELLED,
                            originalMessage = "Purchase listener response, user cancelled: $output",
                            metadata = mapOf(
                                "purchases" to purchases.orEmpty().createJSONArray(),
                            )
                        )
                    }
                }

                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    GBLog.w("BillingHelper:gbPurchasesUpdatedListener() - billing unavailable")
                    with(GBError) {
                        eventSender.sendError(
                            event = ON_ERROR,
                            eventName = eventFromUnity.unityName,
                            reasonType = ErrorReason.BILLING_UNAVAILABLE,
                            originalMessage = "Purchase listener response, billing unavailable: $output",
                            metadata = mapOf(
                                "purchases" to purchases.orEmpty().createJSONArray(),
                            )
                        )
                    }
                }

                else -> {
                    GBLog.w("BillingHelper:gbPurchasesUpdatedListener() - unhanded response: $output")
                    with(GBError) {
                        eventSender.sendError(
                            event = ON_ERROR,
                            eventName = eventFromUnity.unityName,
                            reasonType = ErrorReason.UNKNOWN,
                            originalMessage = "Unhandled purchase listener response: $output",
                            metadata = mapOf(
                                "purchases" to purchases.orEmpty().createJSONArray(),
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            GBLog.e("BillingHelper:gbPurchasesUpdatedListener() - unknown error", e)
            with(GBError) {
                eventSender.sendError(
                    event = ON_ERROR,
                    eventName = eventFromUnity.unityName,
                    reasonType = ErrorReason.UNKNOWN,
                    originalMessage = e.toString()
                )
            }
        }
    }

/**
 * Suspends until the service connection is set up, resuming normally only on an OK setup result
 * and throwing IllegalArgumentException on a failed setup or a disconnect.
 */
internal suspend fun BillingClient.gbConnect() {
    return suspendCancellableCoroutine { continuation ->
        startConnection(
            object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    GBLog.w("gbConnect():onBillingServiceDisconnected()")
                    // After the first resume the continuation is no longer active, so a disconnect
                    // that arrives later, or one after cancellation, is only logged rather than
                    // resuming a second time.
                    if (continuation.isActive) {
                        continuation.resumeWithException(IllegalArgumentException("gbConnect():onBillingServiceDisconnected()"))
                    }
                }

                override fun onBillingSetupFinished(output: BillingResult) {
                    val outputCode = output.responseCode
                    val outputMessage = output.debugMessage
                    if (outputCode == BillingClient.BillingResponseCode.OK) {
                        GBLog.i("gbConnect():onBillingSetupFinished() OK: $outputMessage")
                        if (continuation.isActive) {
                            continuation.resume(Unit)
                        }
                    } else {
                        GBLog.w("gbConnect():onBillingSetupFinished() error output: $outputCode, $outputMessage")
                        if (continuation.isActive) {
                            continuation.resumeWithException(IllegalArgumentException("gbConnect():onBillingSetupFinished() error output: $outputCode, $outputMessage"))
                        }
                    }
                }
            }
        )
    }
}

/**
 * Queries details for every given id as a subscription product and suspends until the callback
 * answers; this wait is not cancellable.
 */
@Throws(GbNoProductsFoundException::class)
internal suspend fun BillingClient.gbQueryBillingProducts(payload: List<ProductId>): List<ProductDetails> {
    return suspendCoroutine { continuation ->
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(payload.map { it.toQueryProductDetailsParams() })
                .build()
        queryProductDetailsAsync(queryProductDetailsParams) { output, productDetails ->
            GBLog.i("gbQueryBillingProducts() - output: $output $productDetails")
            // An empty result throws GbNoProductsFoundException whatever the response code is, so
            // callers see either at least one product or that exception.
            if (productDetails.isEmpty()) {
                continuation.resumeWithException(GbNoProductsFoundException())
            } else {
                try {
                    continuation.resume(productDetails)
                } catch (e: Exception) {
                    GBLog.e("gbQueryBillingProducts() - unknown error while resuming from billing: ", e)
                    continuation.resumeWithException(e)
                }
            }
        }
    }
}

/**
 * Acknowledges, one after another, each purchase that is PURCHASED and not yet acknowledged, and
 * returns exactly that filtered list.
 */
internal suspend fun BillingClient.gbAcknowledgePurchase(purchases: List<Purchase>): List<Purchase> {
    return try {
        purchases
            .filter { purchase -> purchase.purchaseState == PurchaseState.PURCHASED }
            .filter { purchase -> !purchase.isAcknowledged }
            .onEach { purchase ->
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                // The response listener only logs the result, so a purchase in the returned list
                // means acknowledgement was requested, not that Play confirmed it.
                withContext(Dispatchers.IO) {
                    acknowledgePurchase(
                        acknowledgePurchaseParams,
                        gbAcknowledgePurchaseResponseListener()
                    )
                }
                GBLog.i("gbAcknowledgePurchase() ${Unit}")
            }
    } catch (e: Exception) {
        GBLog.e("gbAcknowledgePurchase() - unknown error: ", e)
        emptyList()
    }
}

internal suspend fun BillingClient.gbUserLocation(): String? {
    return try {
        queryPurchasesAsync(toQueryPurchasesParams("subs"))
            .takeIf {
                it.billingResult.responseCode == BillingClient.BillingResponseCode.OK
            }?.purchasesList
            ?.firstOrNull()
            ?.accountIdentifiers
            ?.obfuscatedAccountId
            ?.take(2)
    } catch (e: Exception) {
        GBLog.e("gbUserLocation() - unknown error:", e)
        null
    }
}

/**
 * Suspends until the subscription purchase query answers and resumes with its purchase list
 * regardless of the response code, so a failed query can look like an empty list.
 */
internal suspend fun BillingClient.gbQueryPurchasesAsync(): List<Purchase> {
    return suspendCoroutine { continuation ->
        try {
            queryPurchasesAsync(toQueryPurchasesParams("subs")) { billingResult, purchases ->
                GBLog.i("gbQueryPurchasesAsync() - billingResult & purchases output: $billingResult, $purchases")
                try {
                    continuation.resume(purchases)
                } catch (e: Exception) {
                    GBLog.e("gbQueryPurchasesAsync() - unknown error while resuming purchases: ", e)
                    continuation.resumeWithException(e)
                }
            }
        } catch (e: Exception) {
            GBLog.e("gbQueryPurchasesAsync() - unknown error while resuming purchases: ", e)
            continuation.resumeWithException(e)
        }
    }
}

/**
 * Starts the purchase screen for one product offer; the returned result only says whether the flow
 * launched, and the purchase outcome later reaches the client's PurchasesUpdatedListener, such as
 * the one built by gbPurchasesUpdatedListener.
 */
internal fun BillingClient.gbStartBillingFlow(
    productDetails: ProductDetails,
    offerIdToken: String,
    context: Context
): BillingResult {
    return try {
        // The context must be an Activity; any other context makes the cast throw, which is caught
        // below.
        launchBillingFlow(context as Activity, billingFlowParamsBuild {
            setProductDetailsParamsList(
                listOf(
                    ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerIdToken)
                        .build()
                )
            )
        })
    } catch (e: Exception) {
        // Exceptions become a BillingResult with response code 6 instead of propagating, so
        // callers always receive a result.
        GBLog.e("gbStartBillingFlow() - unknown error: ", e)
        BillingResult.newBuilder()
            .setResponseCode(6)
            .build()
    }
}

/**
 * Launches a flow that swaps an existing subscription for the given product offer, using
 * replacementMode as given.
 */
internal fun BillingClient.gbReplaceSubscription(
    purchases: List<Purchase>,
    productDetails: ProductDetails,
    offerIdToken: String,
    replacementMode: Int,
    context: Context
): BillingResult {
    return try {
        // Uses the token of the first purchase that is both PURCHASED and acknowledged; if none
        // qualifies, first throws NoSuchElementException and the call returns the code 6 result.
        val purchaseToken =
            purchases
                .filter { it.purchaseState == PurchaseState.PURCHASED }
                .first { it.isAcknowledged }
                .purchaseToken
        launchBillingFlow(context as Activity, billingFlowParamsBuild {
            setProductDetailsParamsList(
                listOf(
                    ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerIdToken)
                        .build()
                )
            )
            // Links the new purchase to the old one through its token so the flow updates that
            // subscription rather than starting a separate one.
            setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(purchaseToken)
                    .setSubscriptionReplacementMode(replacementMode)
                    .build()
            )
        })
    } catch (e: Exception) {
        GBLog.e("gbReplaceSubscription() - unknown error: ", e)
        BillingResult.newBuilder()
            .setResponseCode(6)
            .build()
    }
}

/**
 * Asks Play to show any pending transactional in-app message on the given Activity and returns the
 * same client so the call can be chained.
 */
internal fun BillingClient.applyGbInAppMessages(
    eventSender: EventSender,
    context: Context
): BillingClient {
    showInAppMessages(
        context as Activity,
        InAppMessageParams.newBuilder()
            .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
            .build()
    ) { inAppMessageResult: InAppMessageResult ->
        // Forwards the outcome of the user's interaction with the message to Unity.
        try {
            // Produces an object such as
            // {"responseCode":"subscription_status_updated","purchaseToken":...}; any response
            // code other than the two named ones is reported as "unknown".
            val pushMessageFinalState = GbJson.buildString {
                put(
                    "responseCode",
                    when (inAppMessageResult.responseCode) {
                        InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED -> {
                            "no_action_needed"
                        }

                        InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED -> {
                            "subscription_status_updated"
                        }

                        else -> {
                            "unknown"
                        }
                    }
                )
                put("purchaseToken", inAppMessageResult.purchaseToken)
            }
            eventSender.sendEvent(
                eventName = IAP_ON_APP_MESSAGE,
                eventPayload = pushMessageFinalState
            )
        } catch (e: Exception) {
            GBLog.e("applyGbInAppMessages() - unknown error: ", e)
            with(GBError) {
                eventSender.sendError(
                    event = ON_ERROR,
                    eventName = IAP_ON_APP_MESSAGE.unityName,
                    reasonType = ErrorReason.UNKNOWN,
                    originalMessage = e.toString()
                )
            }
        }
    }
    return this
}

// region helper functions
private inline fun billingFlowParamsBuild(lambda: BillingFlowParams.Builder.() -> Unit): BillingFlowParams {
    return BillingFlowParams.newBuilder().also(lambda).build()
}

/**
 * Every id is sent as a subscription product using its raw value, so one-time products are never
 * requested by this conversion.
 */
internal fun ProductId.toQueryProductDetailsParams(): QueryProductDetailsParams.Product =
    QueryProductDetailsParams.Product.newBuilder()
        .setProductId(raw)
        .setProductType(BillingClient.ProductType.SUBS)
        .build()

/**
 * Called with "subs" by the purchase queries, which therefore only see subscription purchases.
 */
private fun toQueryPurchasesParams(productType: String): QueryPurchasesParams {
    return QueryPurchasesParams.newBuilder()
        .setProductType(productType)
        .build()
}

/**
 * Each call creates a listener that only logs the acknowledgement result, without reporting it to
 * Unity or to the caller.
 */
private fun gbAcknowledgePurchaseResponseListener(): AcknowledgePurchaseResponseListener =
    AcknowledgePurchaseResponseListener { billingResult ->
        GBLog.i("gbAcknowledgePurchaseResponseListener() - billingResult: $billingResult")
    }

// The product JSON is only exposed through ProductDetails.toString().
internal fun ProductDetails.parseJSONObject(): String {
    // The match is non-greedy, so it ends at the first single quote after jsonString='; text
    // containing jsonString='{"a":1}' yields {"a":1}.
    val regex = """jsonString='(.*?)'""".toRegex()
    val textFromJSON = this.toString()
    // Text with no jsonString field makes find return null and the !! throw NullPointerException
    // to the caller.
    val findFirstJSON = regex.find(textFromJSON)!!
    return findFirstJSON.groupValues[1]
}

internal fun List<ProductDetails>.createJSON_ProductDetails(): String {
    // Joins the extracted product objects with ", " inside brackets, so two products give [{...},
    // {...}] and an empty list gives [].
    return joinToString(prefix = "[", postfix = "]") { it.parseJSONObject() }
}

internal fun List<Purchase>.createJSON_Purchase(): String {
    // Copies each purchase's originalJson into the array unchanged rather than re-serialising it.
    return this.joinToString(prefix = "[", postfix = "]") { it.originalJson }
}

internal fun List<ProductPurchaseInfo>.createJSON_ProductDetails_Purchase(): String {
    // With product JSON {"p":1} and no purchase an entry is {"product":{"p":1}}; with a purchase
    // it becomes {"product":{"p":1},"purchase":{...}}.
    return this.joinToString(prefix = "[", postfix = "]") {
        "{\"product\":" + it.product.parseJSONObject() + if (it.purchase == null) {
            "}"
        } else {
            ",\"purchase\":${it.purchase.originalJson}}"
        }
    }
}

internal fun List<Purchase>.createJSONArray(): JsonArray {
    // Parses each purchase's originalJson into a JsonElement so the list can be embedded as
    // structured metadata; text that is not valid JSON makes the parse throw.
    return JsonArray(this.map { Json.parseToJsonElement(it.originalJson) })
}

internal fun List<PurchaseHistoryRecord>.createJSON(): String {
    // Builds the same bracketed array as createJSON_Purchase, but from the originalJson of
    // purchase history records.
    return this.joinToString(prefix = "[", postfix = "]") { it.originalJson }
}
// endregion
