/*
 * Creates or updates an Android notification channel from a JSON payload sent by Unity. The
 * payload string is decoded into Payload while the object is being constructed, so a malformed or
 * null string makes construction fail before process() can run. process() builds the platform
 * channel from the decoded fields and registers it through NotificationManagerCompat. Any failure
 * is sent back to Unity as an ON_ERROR event instead of being thrown.
 */
package com.calnevio.gamebookinter.plugins.functions.notifications

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.functions.APIFunction
import com.calnevio.gamebookinter.plugins.functions.helpers.GbJson
import com.calnevio.gamebookinter.plugins.values.ErrorReason
import com.calnevio.gamebookinter.plugins.values.EventFromUnity
import com.calnevio.gamebookinter.plugins.values.EventToUnity
import com.calnevio.gamebookinter.plugins.values.GBError
import com.calnevio.gamebookinter.plugins.values.GbUnsupportedPayloadFormatException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

class NotificationChannel(
    context: Context,
    payloadString: String?,
) : APIFunction<NotificationChannel.Companion.Payload>(context, payloadString, EventFromUnity.NOTIFICATION_CHANNEL) {

    private val notificationManager = NotificationManagerCompat.from(context)

    override fun parsePayload(eventPayload: String?): Payload {
        return try {
            // A null payload fails the !! check here and, like any decoding error, is rethrown as
            // GbUnsupportedPayloadFormatException.
            GbJson.json.decodeFromString<Payload>(eventPayload!!)
        } catch (e: Exception) {
            throw GbUnsupportedPayloadFormatException(e.toString())
        }
    }

    /**
     * This is evaluated in the constructor, so a parsing error reaches whoever creates this
     * object.
     */
    override val payload = parsePayload(payloadString)

    override fun process() {
        GBLog.i(TAG, "process() payload parsed $payload")
        try {
            // The platform type is fully qualified because this class's own name shadows it.
            val channel = android.app.NotificationChannel(
                payload.id, payload.name, payload.importance
            ).apply {
                description = payload.description

                // Optional fields are applied only when they are present, so the platform defaults
                // apply otherwise. The sound string is parsed as a URI and passed with null audio
                // attributes.
                payload.sound?.let { setSound(Uri.parse(it), null) }
                payload.showBadge?.let { setShowBadge(it) }
            }

            notificationManager.createNotificationChannel(channel)

        } catch (e: Exception) {
            GBLog.e(TAG, "process() error", e)
            with(GBError) {
                sendError(
                    EventToUnity.ON_ERROR,
                    "notification", eventFromUnity.unityName,
                    ErrorReason.UNKNOWN, e.toString(), mapOf("payload" to payload)
                )
            }
        }
    }

    companion object {
        private const val TAG = "NotificationChannel"

        @Serializable
        data class Payload(
            val id: String,
            val name: String,
            val description: String,
            val importance: Int = NotificationManager.IMPORTANCE_DEFAULT,
            val sound: String? = null,
            val showBadge: Boolean? = null
        )
    }
}
