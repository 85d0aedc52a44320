/*
 * Process-wide relay that forwards native events to the single registered NativeEvent listener,
 * turning each EventToUnity into its unityName string. Events sent before a listener is set are
 * logged as errors and dropped.
 */
package com.calnevio.gamebookinter.plugins

import com.calnevio.gamebookinter.plugins.values.EventToUnity

class NativeEventDispatcher private constructor() : EventSender {

    companion object {
        /**
         * Built on first access; Kotlin's default synchronized lazy mode yields one instance even
         * across threads.
         */
        val shared by lazy { NativeEventDispatcher() }
    }

    private var _eventListener: NativeEvent? = null

    fun setEventListener(eventListener: NativeEvent) {
        GBLog.i("NativeEventDispatcher::setEventListener()")
        this._eventListener = eventListener
    }

    override fun sendEvent(eventName: EventToUnity, eventPayload: String?) {
        val hasEventListener = _eventListener != null

        if (!hasEventListener) {
            GBLog.e(
                "NativeEventDispatcher::sendEvent()", IllegalStateException("No event listener set")
            )

            return
        }

        GBLog.i("NativeEventDispatcher::sendEvent() - $eventName with payload $eventPayload")

        _eventListener?.onNativeMessage(eventName.unityName, eventPayload)
    }
}
