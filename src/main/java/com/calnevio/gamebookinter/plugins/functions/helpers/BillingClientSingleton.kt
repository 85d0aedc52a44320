/*
 * Holds one BillingClient for the plugin. Each getBillingClient call first ends and drops the
 * stored client, then builds a new one with the purchase listener and in-app messages, stores it
 * and returns it. A client handed out earlier is therefore closed by the next call.
 */
package com.calnevio.gamebookinter.plugins.functions.helpers

import android.content.Context

import com.android.billingclient.api.BillingClient
import com.calnevio.gamebookinter.plugins.EventSender
import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.values.EventFromUnity

object BillingClientSingleton {
    private var billingClient: BillingClient? = null

    fun getBillingClient(
        context: Context,
        eventSender: EventSender,
        eventFromUnity: EventFromUnity
    ): BillingClient {

        // If endConnection throws, the warning is logged and the field stays set, so the old
        // client is returned below.
        releaseBillingClient()

        return billingClient
            ?: initializeBillingClient(
                context = context,
                eventSender = eventSender,
                eventFromUnity = eventFromUnity
            )
    }

    private fun initializeBillingClient(
        context: Context,
        eventSender: EventSender,
        eventFromUnity: EventFromUnity
    ): BillingClient {
        val client = BillingClient.newBuilder(context)
            .setListener(gbPurchasesUpdatedListener(eventSender, eventFromUnity))
            .enablePendingPurchases().build()

        // The stored client is the one applyGbInAppMessages returns, not the raw built one.
        billingClient = client.applyGbInAppMessages(
            eventSender = eventSender,
            context = context
        )

        return billingClient!!
    }

    private fun releaseBillingClient() {
        try {
            billingClient?.endConnection()
            billingClient = null
        } catch (e: Exception) {
            GBLog.w("BillingClientSingleton:releaseBillingClient() - unknown error:${e.message}")
        }

    }
}
