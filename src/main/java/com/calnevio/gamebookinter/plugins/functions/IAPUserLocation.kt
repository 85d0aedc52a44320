/*
 * Answers a Unity request for the user's location by sending the device locale countries together
 * with the location the billing library reports. process starts a coroutine that reads the
 * configured locales, builds and connects a billing client, asks it for the user location and
 * sends both in one JSON event. Any exception on that path is logged and reported to Unity as an
 * unknown-reason error instead.
 */
package com.calnevio.gamebookinter.plugins.functions

import android.content.Context

import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.NativeEventDispatcher
import com.calnevio.gamebookinter.plugins.functions.helpers.GbJson
import com.calnevio.gamebookinter.plugins.functions.helpers.gbBillingClient
import com.calnevio.gamebookinter.plugins.functions.helpers.gbConnect
import com.calnevio.gamebookinter.plugins.functions.helpers.gbUserLocation
import com.calnevio.gamebookinter.plugins.values.ErrorReason
import com.calnevio.gamebookinter.plugins.values.EventFromUnity
import com.calnevio.gamebookinter.plugins.values.EventToUnity
import com.calnevio.gamebookinter.plugins.values.GBError

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

@Suppress("EmptyMethod")
class IAPUserLocation(
    context: Context,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) :
    APIFunction<Unit>(context = context, eventFromUnity = EventFromUnity.IAP_USER_LOCATION) {

    /**
     * The request carries no payload, so nothing is parsed and the type argument is Unit.
     */
    override fun parsePayload(eventPayload: String?) {}

    override fun process() {

        GBLog.i("IAPUserLocation:process()")

        // Work runs in its own scope on the injected dispatcher, IO by default, so process returns
        // before any event is sent.
        CoroutineScope(coroutineDispatcher).launch {
            try {
                val locales = context.resources.configuration.locales
                // LocaleList is read by index; it keeps the user's preference order, which the
                // JSON array keeps too.
                val configLocales = (0 until locales.size()).map { locales.get(it) }

                val billingClient = gbBillingClient(
                    context = context,
                    eventSender = NativeEventDispatcher.shared,
                    eventFromUnity = eventFromUnity
                )

                billingClient.gbConnect()

                val productLocale = billingClient.gbUserLocation()
                sendEvent(
                    eventName = EventToUnity.IAP_ON_USER_LOCATION,
                    GbJson.buildString {
                        // For locales en-US and fr-FR the array is ["US","FR"]; productLocale
                        // holds what gbUserLocation returned.
                        putJsonArray("deviceLocale") {
                            configLocales.forEach { add(it.country) }
                        }
                        put("productLocale", productLocale)
                    }
                )

            } catch (e: Exception) {
                GBLog.e("IAPUserLocation:process() - unknown error: ", e)
                // with(GBError) brings GBError's members into scope so sendError can be called on
                // this function object; eventName carries the failing Unity event's name.
                with(GBError) {
                    this@IAPUserLocation.sendError(
                        event = EventToUnity.ON_ERROR,
                        eventName = eventFromUnity.unityName,
                        reasonType = ErrorReason.UNKNOWN,
                        originalMessage = e.toString()
                    )
                }
            }
        }
    }
}
