/*
 * Sets up the OneSignal push SDK for one user at Unity's request and reports back. process calls
 * the SDK in a fixed order: it initializes with the app id, logs in under the external id, then
 * adds the email and SMS. It then sends ONESIGNAL_SETUP with no payload through
 * NativeEventDispatcher.shared. Any exception in that sequence becomes an ON_ERROR with reason
 * UNKNOWN. parsePayload turns the raw JSON string into Payload.
 */
package com.calnevio.gamebookinter.plugins.functions.notificationsonesignal

import android.content.Context
import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.NativeEventDispatcher
import com.calnevio.gamebookinter.plugins.functions.APIFunction
import com.calnevio.gamebookinter.plugins.functions.helpers.GbJson
import com.calnevio.gamebookinter.plugins.values.ErrorReason
import com.calnevio.gamebookinter.plugins.values.EventFromUnity
import com.calnevio.gamebookinter.plugins.values.EventToUnity
import com.calnevio.gamebookinter.plugins.values.GBError
import com.calnevio.gamebookinter.plugins.values.GbUnsupportedPayloadFormatException
import com.onesignal.OneSignal
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

class OnesignalService(
    context: Context,
    payloadString: String?
) : APIFunction<OnesignalService.Companion.Payload>(context, payloadString, EventFromUnity.ONESIGNAL_SETUP) {
    
    companion object {
        /**
         * All four fields are non-null Strings without defaults, so JSON that lacks any one of
         * them fails to decode.
         */
        @Serializable
        data class Payload(
            val onesignalAppId: String,

            val externalId: String,
            val userEmail: String,
            val userSms: String
        )
    }

    /**
     * Sets the push service up for this user, then answers ONESIGNAL_SETUP. A failure is sent to
     * Unity as ON_ERROR.
     */
    override fun process() {
        GBLog.i("OnesignalService:process() payload parsed $payload")
        try {
            // Initialization comes first so the login and the user email and SMS calls apply to an
            // SDK already set up with this app id.
            OneSignal.initWithContext(context, payload.onesignalAppId)
            OneSignal.login(payload.externalId)
            OneSignal.User.addEmail(payload.userEmail)
            OneSignal.User.addSms(payload.userSms)
            // Success carries no data; the event name alone tells Unity that setup finished.
            sendEvent(EventToUnity.ONESIGNAL_SETUP, null)
        } catch (e: Exception) {
            GBLog.e("OnesignalService:process() - unknown error: ", e)
            with(GBError) {
                // The error is tagged "onesignal" plus the unity name of the incoming event. The
                // constructor passes EventFromUnity.ONESIGNAL_SETUP to the base class.
                sendError(
                    EventToUnity.ON_ERROR,
                    "onesignal", eventFromUnity.unityName,
                    ErrorReason.UNKNOWN, e.toString()
                )
            }
        }
    }

    override fun sendEvent(eventName: EventToUnity, eventPayload: String?) {
        NativeEventDispatcher.shared.sendEvent(eventName, eventPayload)
    }

    override fun parsePayload(eventPayload: String?): Payload {
        return try {
            // The !! makes a null payload throw inside the try, so both null input and malformed
            // JSON surface as GbUnsupportedPayloadFormatException.
            GbJson.json.decodeFromString<Payload>(eventPayload!!)
        } catch (exception: Exception) {
            throw GbUnsupportedPayloadFormatException(exception.toString())
        }
    }

}
