/*
 * Asks the user for permission to post notifications when the platform requires it at runtime. No
 * payload is read: parsePayload ignores its input and returns Unit. process() requests
 * POST_NOTIFICATIONS only on Android 13 (TIRAMISU) or later, only when the permission is not yet
 * granted, and only when the context is an Activity; in every other case it does nothing.
 * Exceptions are sent to Unity as ON_ERROR events.
 */
package com.calnevio.gamebookinter.plugins.functions.notifications

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.calnevio.gamebookinter.plugins.GBLog
import com.calnevio.gamebookinter.plugins.functions.APIFunction
import com.calnevio.gamebookinter.plugins.values.ErrorReason
import com.calnevio.gamebookinter.plugins.values.EventFromUnity
import com.calnevio.gamebookinter.plugins.values.EventToUnity
import com.calnevio.gamebookinter.plugins.values.GBError

class NotificationPermission(
    context: Context,
    payloadString: String?,
) : APIFunction<Unit>(context, payloadString, EventFromUnity.NOTIFICATION_PERMISSION) {

    override fun parsePayload(eventPayload: String?): Unit {
        return
    }

    override val payload = parsePayload(payloadString)

    override fun process() {
        GBLog.i(TAG, "process() payload parsed $payload")
        try {
            // The grant result arrives later at the Activity with request code 0. This method
            // neither waits for it nor reports it back to Unity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                (context as? Activity)?.let {
                    it.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0
                    )
                }
            }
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
        private const val TAG = "NotificationPermission"
    }
}
