package com.calnevio.gamebookinter.plugins

/**
 * eventName receives EventToUnity.unityName, and eventPayload may be null.
 */
interface NativeEvent {
    /**
     * Callback method to be triggered from Android native code
     */
    fun onNativeMessage(eventName: String, eventPayload: String?)
}
