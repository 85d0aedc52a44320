/*
 * Defines the error record sent to the Unity side as a JSON event. The extension sendError on
 * EventSender turns a metadata map into a JSON object string. It puts that string, the service,
 * the event name and the reason's unityName into a GBError, serializes it with Json, and passes
 * the text to sendEvent. The metadata is already text when it goes into GBError, so it arrives as
 * one escaped string field, not as a nested object.
 */
package com.calnevio.gamebookinter.plugins.values

import com.calnevio.gamebookinter.plugins.EventSender
import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.functions.helpers.GbJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

@kotlinx.serialization.Serializable
data class GBError(
    val service: String,
    val eventName: String,
    val reasonType: String,
    val originalMessage: String,
    val metadata: String,
) {
    /**
     * Uses the default Json instance rather than GbJson.json, so the settings used for the
     * metadata values do not apply to the outer record.
     */
    fun serialize(): String {
        return Json.encodeToString<GBError>(this)
    }

    companion object {
        fun EventSender.sendError(
            event: EventToUnity = EventToUnity.ON_ERROR,
            service: String = "iap",
            eventName: String,
            reasonType: ErrorReason,
            originalMessage: String = "",
            metadata: Map<String, Any?> = emptyMap(),
        ) {
            // Each map entry becomes one JSON field; for example mapOf("code" to 3, "sku" to null)
            // gives {"code":3,"sku":null}.
            val metaStr = JsonObject(
                buildMap {
                    for ((key, value) in metadata) {
                        try {
                            // The when has no else branch, so a value of any type not listed here,
                            // such as a Boolean or Short, is left out of the metadata without any
                            // log.
                            when (value) {
                                null -> put(key, JsonNull)
                                is String -> put(key, JsonPrimitive(value))
                                is Long, is Int, is Float, is Double -> put(key, JsonPrimitive(value as Number))
                                is JsonElement -> put(key, value)
                                is StartBillingPayload -> put(
                                    key, JsonPrimitive(
                                        GbJson.json.encodeToString<StartBillingPayload>(
                                            value
                                        )
                                    )
                                )
                                is Serializable -> put(
                                    key, JsonPrimitive(
                                        // any other serializable value goes through the module's serializer lookup
                                        GbJson.json.encodeToString(
                                            GbJson.json.serializersModule.serializer<Serializable>(),
                                            value
                                        )
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            // A failure on one entry is logged and only that key is dropped; the
                            // loop goes on with the remaining entries.
                            GBLog.e("GBError", "error on: $key, $value", e)
                        }
                    }
                }
            ).toString()
            sendEvent(eventName = event, eventPayload = GBError(
                service = service, eventName = eventName, reasonType = reasonType.unityName,
                originalMessage = originalMessage, metadata = metaStr,
            ).serialize())
        }
    }
}
