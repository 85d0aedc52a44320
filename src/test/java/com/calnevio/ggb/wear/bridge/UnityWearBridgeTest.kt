/*
 * Tests UnityWearBridge and WearDataListenerService against WatchStandIn, whose named nodes play
 * connected watches. The tests check that watch messages reach Unity only while the bridge
 * listens, that a session event is reshaped for the watch, and that nothing is sent when no watch
 * is connected. They also check capability queries and the saving of an image sent by the watch
 * into MediaStore. The bridge and WatchStandIn are objects that keep their state, so tearDown
 * disposes the bridge and disconnects every node after each test.
 */
package com.calnevio.ggb.wear.bridge

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.WatchStandIn
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityWearBridgeTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<Pair<String, String>>()

    /**
     * Starts the bridge with a callback that records each watch event as its name and payload.
     */
    private fun initialize() = UnityWearBridge.initialize(activity, object : UnityWearBridge.UnityWatchEventCallback {
        override fun onWatchEvent(eventName: String, eventPayload: String) {
            events += eventName to eventPayload
        }
    })

    /**
     * Runs the tasks posted to the main looper, where the bridge's sends and queries finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Lists what node "watch" received, as each message's path and its data read as text.
     */
    private fun received() = WatchStandIn.received("watch").map { it.path to String(it.data) }

    @After
    fun tearDown() {
        UnityWearBridge.dispose()
        WatchStandIn.disconnectAll()
    }

    @Test
    fun watchMessagesReachUnityWhileListening() {
        WatchStandIn.connectNode("watch", "Watch")
        initialize()
        // This message is read without idling the looper. Its path "/score" reaches Unity as the
        // event name "score".
        WatchStandIn.sendToPhone("watch", "/score", "42".toByteArray())
        UnityWearBridge.pause()
        WatchStandIn.sendToPhone("watch", "/score", "paused".toByteArray())
        UnityWearBridge.resume()
        WatchStandIn.sendToPhone("watch", "/score", "43".toByteArray())
        UnityWearBridge.dispose()
        WatchStandIn.sendToPhone("watch", "/score", "disposed".toByteArray())
        // Only the messages sent while the bridge was listening arrive; those sent while paused or
        // after dispose are lost.
        assertEquals(listOf("score" to "42", "score" to "43"), events)
    }

    @Test
    fun sessionIsSentAsUserTokenAfterTheMixpanelToken() {
        WatchStandIn.connectNode("watch", "Watch")
        initialize()
        // With a MixpanelToken present, /mixpanelToken is sent first. The session then goes out as
        // userId, token and server, with the Mixpanel token left out.
        UnityWearBridge.sendEvent("session", """{"UserId":42,"AccessToken":"a","Server":"s","MixpanelToken":"m"}""")
        idle()
        assertEquals(listOf("/mixpanelToken", "/session"), received().map { it.first })
        assertEquals("""{"userId":42,"token":"a","server":"s"}""", JSONObject(received()[1].second).toString())

        // Without AccessToken, Server and MixpanelToken, the payload goes to /session unchanged.
        UnityWearBridge.sendEvent("session", """{"UserId":42}""")
        idle()
        assertEquals("/session" to """{"UserId":42}""", received().last())
    }

    @Test
    fun sendingWithoutWatchSendsNothing() {
        initialize()
        // Nothing is connected, so the event goes nowhere. Connecting a watch afterwards brings no
        // queued message.
        UnityWearBridge.sendEvent("score", "1")
        idle()
        WatchStandIn.connectNode("watch", "Watch")
        assertEquals(emptyList<Pair<String, String>>(), received())
    }

    @Test
    fun capabilityIsPresentOnlyOnAWatchThatHasIt() {
        initialize()
        val answers = mutableListOf<Boolean>()
        val callback = object : UnityWearBridge.CapabilityQueryCallback {
            override fun onCapabilityResult(isPresent: Boolean) {
                answers += isPresent
            }
        }
        // A watch without the companion capability is connected, so the first query answers false.
        WatchStandIn.connectNode("other", "Other watch")
        UnityWearBridge.queryCapability(UnityWearBridge.companionCapability, callback)
        idle()
        // Once a watch with the capability connects, the same query answers true.
        WatchStandIn.connectNode("watch", "Watch", UnityWearBridge.companionCapability)
        UnityWearBridge.queryCapability(UnityWearBridge.companionCapability, callback)
        idle()
        assertEquals(listOf(false, true), answers)
    }

    @Test
    fun serviceSavesTheWatchImage() {
        val jpeg = ByteArrayOutputStream().also {
            // An 8×8 JPEG is enough for the service to decode and save.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val item = DataMap().apply {
            putAsset("image", Asset.createFromBytes(jpeg))
            // The image's file name is made from this timestamp.
            putLong("timestamp", 1_700_000_000_000)
        }
        val service = Robolectric.buildService(WearDataListenerService::class.java).create().get()
        // A data item on another path must save nothing; only "/imageTransfer" leads to the single
        // insert.
        service.onDataChanged(WatchStandIn.changedItem("/otherPath", item))
        service.onDataChanged(WatchStandIn.changedItem("/imageTransfer", item))
        idle()

        val inserts = shadowOf(service.contentResolver).insertStatements
        assertEquals(listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI), inserts.map { it.uri })
        // The expected name uses the same yyyyMMdd_HHmmss pattern, default locale and time zone as
        // the service, so the test holds in any zone.
        val date = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date(1_700_000_000_000))
        assertEquals("GBWatch_Screenshot_$date.jpg", inserts[0].contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Pictures/GBWatch", inserts[0].contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }
}
