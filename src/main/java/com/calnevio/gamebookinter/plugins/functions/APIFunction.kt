/*
 * Base for handlers of one Unity event: a subclass turns the payload string into type P, process()
 * does the work, and results flow back through sendEvent to the shared dispatcher.
 */
package com.calnevio.gamebookinter.plugins.functions

import android.content.Context
import com.calnevio.gamebookinter.plugins.EventSender
import com.calnevio.gamebookinter.plugins.NativeEventDispatcher
import com.calnevio.gamebookinter.plugins.values.EventFromUnity
import com.calnevio.gamebookinter.plugins.values.EventToUnity
import com.calnevio.gamebookinter.plugins.values.GbUnsupportedPayloadFormatException

abstract class APIFunction<P>(
    val context: Context,
    payloadString: String? = null,
    val eventFromUnity: EventFromUnity
) : EventSender {

    @Throws(GbUnsupportedPayloadFormatException::class)
    abstract fun parsePayload(eventPayload: String? = null): P

    /**
     * Initialised during base construction, before subclass fields are set, so parsePayload must
     * not read them; a parse exception fails the constructor.
     */
    open val payload: P = parsePayload(payloadString)

    abstract fun process()

    override fun sendEvent(
        eventName: EventToUnity, eventPayload: String?
    ) {
        NativeEventDispatcher.shared.sendEvent(eventName, eventPayload)
    }
}
