package com.calnevio.gamebookinter.plugins.functions.helpers

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject

/**
 * The Json that payloads are decoded with, and a builder for the JSON objects sent to Unity.
 */
object GbJson {
    val json: Json = Json

    /**
     * Builds a JSON object with the given entries and returns it as text.
     */
    fun buildString(builderAction: JsonObjectBuilder.() -> Unit): String =
        buildJsonObject(builderAction).toString()
}
