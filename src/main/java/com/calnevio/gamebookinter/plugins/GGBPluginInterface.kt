/*
 * Receives string-named events from Unity, converts each name to an EventFromUnity value and hands
 * the stored Context and the raw payload to the matching function class, whose process() does the
 * work. setContext must be called before sendEvent, because until then every event is logged and
 * dropped. Replies and errors go back through the NativeEventDispatcher singleton, whose listener
 * is registered by setEventListener. Failures thrown while converting the name or while building
 * or running a function object are caught here and reported to Unity as UNSUPPORTED_EVENT_NAME or
 * ON_ERROR events.
 */
package com.calnevio.gamebookinter.plugins

import android.content.Context
import com.calnevio.gamebookinter.plugins.functions.IAPConfigure
import com.calnevio.gamebookinter.plugins.functions.IAPFetchHistory
import com.calnevio.gamebookinter.plugins.functions.IAPFinishAllTransactions
import com.calnevio.gamebookinter.plugins.functions.IAPFinishTransactions
import com.calnevio.gamebookinter.plugins.functions.IAPManageSubscriptions
import com.calnevio.gamebookinter.plugins.functions.IAPRestorePurchases
import com.calnevio.gamebookinter.plugins.functions.IAPStartBilling
import com.calnevio.gamebookinter.plugins.functions.IAPUserLocation
import com.calnevio.gamebookinter.plugins.functions.notifications.NotificationChannel
import com.calnevio.gamebookinter.plugins.functions.notifications.NotificationPermission
import com.calnevio.gamebookinter.plugins.functions.notificationsonesignal.OnesignalService
import com.calnevio.gamebookinter.plugins.values.ErrorReason
import com.calnevio.gamebookinter.plugins.values.EventFromUnity
import com.calnevio.gamebookinter.plugins.values.EventToUnity
import com.calnevio.gamebookinter.plugins.values.GBError
import com.calnevio.gamebookinter.plugins.values.GbUnsupportedEventNameException
import com.calnevio.gamebookinter.plugins.values.GbUnsupportedPayloadFormatException

class GGBPluginInterface {
    /**
     * Nullable so this object can exist before an Android Context is available; sendEvent reads it
     * fresh on every call.
     */
    private var context: Context? = null

    /**
     * Replaces any earlier Context; only events sent after this call use the new one.
     */
    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Sends an event to the native code
     */
    fun sendEvent(
        eventName: String, eventPayload: String? = null
    ) {
        try {
            // Without a Context no function class can be built, so the call returns after a
            // warning and nothing is reported back to Unity.
            val context = this.context ?: run {
                GBLog.w("GGBPluginInterface:sendEvent() - Context not initialized")
                return
            }

            // Conversion runs inside the try block, so a GbUnsupportedEventNameException thrown
            // here reaches the first catch below, which reports the raw name to Unity.
            val eventFromUnity = with(EventFromUnity) { eventName.toEventFromUnity() }

            GBLog.i(
                "GGBPluginInterface:sendEvent() - eventName=$eventName, payload=$eventPayload, converted to $eventFromUnity"
            )

            // UNSUPPORTED_EVENT_NAME, and the events no class handles here, are only logged. Unlike
            // the exception path below, nothing is sent back to Unity.
            when (eventFromUnity) {
                EventFromUnity.UNSUPPORTED_EVENT_NAME,
                EventFromUnity.NOTIFICATION_SHOW,
                EventFromUnity.NOTIFICATION_FIREBASE_TOKEN -> {
                    GBLog.w("GGBPluginInterface:sendEvent() - Unsupported event: $eventPayload")
                }

                // Classes built with eventPayload receive it unparsed; classes built from context
                // alone get no payload, so any payload sent with those events is ignored.
                EventFromUnity.IAP_CONFIGURE -> {
                    IAPConfigure(context, eventPayload).process()
                }

                EventFromUnity.IAP_USER_LOCATION -> {
                    IAPUserLocation(context).process()
                }

                EventFromUnity.IAP_START_PURCHASE -> {
                    IAPStartBilling(context, eventPayload).process()
                }

                // IAP_FETCH_PRODUCTS is routed to the same IAPConfigure class as IAP_CONFIGURE,
                // with the same payload.
                EventFromUnity.IAP_FETCH_PRODUCTS -> {
                    IAPConfigure(context, eventPayload).process()
                }

                EventFromUnity.IAP_RESTORE_PURCHASES -> {
                    IAPRestorePurchases(context).process()
                }

                EventFromUnity.IAP_MANAGE_SUBSCRIPTIONS -> {
                    IAPManageSubscriptions(context).process()
                }

                EventFromUnity.IAP_FINISH_TRANSACTIONS -> {
                    IAPFinishTransactions(context, eventPayload).process()
                }

                EventFromUnity.IAP_FINISH_ALL_TRANSACTIONS -> {
                    IAPFinishAllTransactions(context).process()
                }

                EventFromUnity.IAP_FETCH_HISTORY -> {
                    IAPFetchHistory(context).process()
                }

                EventFromUnity.NOTIFICATION_PERMISSION -> {
                    NotificationPermission(context, eventPayload).process()
                }

                EventFromUnity.NOTIFICATION_CHANNEL -> {
                    NotificationChannel(context, eventPayload).process()
                }

                EventFromUnity.ONESIGNAL_SETUP -> {
                    OnesignalService(context, eventPayload).process()
                }
            }

        } catch (e: GbUnsupportedEventNameException) {
            // Catches run most specific first, and the final Exception catch takes everything
            // else, so no Exception thrown in the try block escapes to the Unity caller.
            GBLog.e("GGBPluginInterface:sendEvent() - unknown event name: $eventName", e)

            // The unconverted name goes out as the payload, so Unity can tell which of its names
            // was rejected.
            NativeEventDispatcher.shared.sendEvent(
                EventToUnity.UNSUPPORTED_EVENT_NAME, eventName
            )
        } catch (e: GbUnsupportedPayloadFormatException) {
            GBLog.e(
                "GGBPluginInterface:sendEvent() - unknown payload format - eventName=$eventName, payload=$eventPayload", e
            )

            // eventName carries the incoming event name here.
            with(GBError) {
                // The metadata keeps the raw payload under "payload" even when it is null.
                NativeEventDispatcher.shared.sendError(
                    event = EventToUnity.ON_ERROR,
                    eventName = eventName,
                    reasonType = ErrorReason.UNKNOWN,
                    originalMessage = e.toString(),
                    metadata = mapOf("message" to "Unknown payload format", "payload" to eventPayload)
                )
            }
        } catch (e: IllegalArgumentException) {
            // Reported to Unity exactly like an unsupported payload format, with the same metadata
            // message.
            GBLog.e(
                "GGBPluginInterface:sendEvent() - illegal argument - eventName=$eventName, payload=$eventPayload",
                e
            )

            with(GBError) {
                NativeEventDispatcher.shared.sendError(
                    event = EventToUnity.ON_ERROR,
                    eventName = eventName,
                    reasonType = ErrorReason.UNKNOWN,
                    originalMessage = e.toString(),
                    metadata = mapOf("message" to "Unknown payload format", "payload" to eventPayload)
                )
            }
        } catch (e: Exception) {
            // Fallback for any other failure; its metadata carries only the payload, with no
            // "message" entry.
            GBLog.e("GGBPluginInterface:sendEvent() - unknown error - eventName=$eventName, payload=$eventPayload", e)

            with(GBError) {
                NativeEventDispatcher.shared.sendError(
                    event = EventToUnity.ON_ERROR,
                    eventName = eventName,
                    reasonType = ErrorReason.UNKNOWN,
                    originalMessage = e.toString(),
                    metadata = mapOf("payload" to eventPayload)
                )
            }
        }
    }

    /**
     * The callback is stored on the shared dispatcher rather than on this instance, so events sent
     * through NativeEventDispatcher.shared from any class reach it, and a later call replaces the
     * earlier listener.
     */
    fun setEventListener(callback: NativeEvent) {
        GBLog.i("GGBPluginInterface:setEventListener()")
        NativeEventDispatcher.shared.setEventListener(callback)
    }
}
