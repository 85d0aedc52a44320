/*
 * Contract for pushing a named event with an optional string payload toward Unity.
 */
package com.calnevio.gamebookinter.plugins

import com.calnevio.gamebookinter.plugins.values.EventToUnity

interface EventSender {
    fun sendEvent(eventName: EventToUnity, eventPayload: String?)
}
