/*
 * Checks the plug-in's notification events through BridgeTestSupport. It covers building a
 * notification channel from JSON, asking for POST_NOTIFICATIONS only while it is not granted, and
 * setting up OneSignal for a user. The channel and permission results are read back from Android
 * and Robolectric shadows, and the OneSignal fields from the OneSignal object. Each event is also
 * sent with a payload that lacks a required field, and the answer must be on_error naming that
 * event.
 */
package com.calnevio.gamebookinter.plugins

import android.Manifest
import android.app.NotificationManager
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationEventsTest : BridgeTestSupport() {

    @Test
    fun channelIsCreatedFromThePayload() {
        // Sent without waiting, since this payload is expected to make no answer. The channel is
        // then read straight from the NotificationManager.
        plugin.sendEvent(
            "notif_channel",
            """{"id":"news","name":"News","description":"New books","importance":4,"showBadge":false}"""
        )
        val channel = activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("news")
        assertEquals("News" to "New books", channel.name to channel.description)
        // The importance value 4 in the payload maps to IMPORTANCE_HIGH.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertFalse(channel.canShowBadge())

        // A payload without "id" cannot build a channel, and the plug-in answers on_error.
        val error = JSONObject(send("notif_channel", """{"name":"News","description":"New books"}""", "on_error"))
        assertEquals("notif_channel", error.getString("eventName"))
    }

    @Test
    fun permissionIsAskedOnlyWhileNotGranted() {
        plugin.sendEvent("notif_request_authorization_for_notifications", null)
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )

        // A second fixture with its own activity, where the permission is granted before the event
        // is sent.
        val granted = BridgeTestSupport()
        shadowOf(granted.activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        granted.plugin.sendEvent("notif_request_authorization_for_notifications", null)
        // With the permission granted, the plug-in asks for nothing.
        assertNull(shadowOf(granted.activity).lastRequestedPermission)
    }

    @Test
    fun oneSignalIsSetUpForTheUser() {
        val payload = """{"onesignalAppId":"app-1","externalId":"user-7","userEmail":"reader@example.com","userSms":"+4912345"}"""
        // A successful setup answers with a null payload.
        assertNull(send("ext_onesignal_initialize", payload, "ext_onesignal_on_initialize"))
        assertEquals("app-1" to "user-7", OneSignal.appId to OneSignal.externalId)
        // The newest email and SMS number added to the user must be the ones from the payload.
        assertEquals("reader@example.com", OneSignal.User.emails.last())
        assertEquals("+4912345", OneSignal.User.smsNumbers.last())

        // Only the app id is given; the request is expected to fail and answer on_error.
        val error = JSONObject(send("ext_onesignal_initialize", """{"onesignalAppId":"app-1"}""", "on_error"))
        assertEquals("ext_onesignal_initialize", error.getString("eventName"))
    }
}
