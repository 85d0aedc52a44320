/*
 * Acts as the Unity game, driven by system properties: it sends one event to GGBPluginInterface,
 * sends to or queries the watch through UnityWearBridge, or resizes an image with ImgResize. Each
 * section runs only when its property is set, and a run may set several. Every answer is printed
 * through answer(), which also records the time of the last answer. waitForAnswers then idles the
 * main looper until a full second passes with no new answer.
 */
package com.calnevio.example

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Looper
import com.bridarel.resizeimg.ImgResize
import com.calnevio.gamebookinter.plugins.GGBPluginInterface
import com.calnevio.gamebookinter.plugins.NativeEvent
import com.calnevio.ggb.wear.bridge.UnityWearBridge
import com.google.android.gms.wearable.WatchStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Plays Unity's part: makes the game's calls on the plug-in that the given properties choose and
 * prints every answer (see the README):
 * - the bridge: -Devent=NAME [-Dpayload=TEXT]
 * - the watch bridge: -Dwatch.event=NAME [-Dpayload=TEXT], or -Dwatch.capability=NAME
 * - the resizer: -Dimage=PATH -Dmax=PIXELS -Dout=PATH
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UnityExample {
    /**
     * Time in milliseconds of the last printed answer; waitForAnswers stops once it is a second
     * old.
     */
    private var lastAnswer = 0L

    private fun answer(text: String) {
        println(">>> $text")
        lastAnswer = System.currentTimeMillis()
    }

    /** Runs the main looper until no answer has come for a second. */
    private fun waitForAnswers() {
        // Resetting the clock here gives every wait at least one second, even when no answer ever
        // comes.
        lastAnswer = System.currentTimeMillis()
        while (System.currentTimeMillis() - lastAnswer < 1000) {
            // Robolectric runs tasks posted to the main looper only when the looper is idled, so
            // answers posted there would never arrive without this call.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun play() {
        // Sends the plug-in's android.util.Log output to the console, next to the answers.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A single payload property is used both for the bridge event and for the watch event.
        val payload = System.getProperty("payload")

        System.getProperty("event")?.let { event ->
            GGBPluginInterface().apply {
                setContext(activity)
                setEventListener(object : NativeEvent {
                    override fun onNativeMessage(eventName: String, eventPayload: String?) = answer("$eventName $eventPayload")
                })
                sendEvent(event, payload)
            }
            waitForAnswers()
        }

        val watchEvent = System.getProperty("watch.event")
        val capability = System.getProperty("watch.capability")
        if (watchEvent != null || capability != null) {
            // No watch exists here: one stand-in watch with the companion capability connects.
            WatchStandIn.connectNode("watch", "Stand-in watch", UnityWearBridge.companionCapability)
            UnityWearBridge.initialize(activity, object : UnityWearBridge.UnityWatchEventCallback {
                override fun onWatchEvent(eventName: String, eventPayload: String) = answer("$eventName $eventPayload")
            })
            // A watch event without -Dpayload passes null as its payload.
            watchEvent?.let { UnityWearBridge.sendEvent(it, payload) }
            capability?.let {
                UnityWearBridge.queryCapability(it, object : UnityWearBridge.CapabilityQueryCallback {
                    override fun onCapabilityResult(isPresent: Boolean) = answer("capability $it present=$isPresent")
                })
            }
            // The event and the capability query share this wait; both answers come within it.
            waitForAnswers()
            // Prints what the watch got, each as its path and its data read as text.
            WatchStandIn.received("watch").forEach { answer("watch received ${it.path} ${String(it.data)}") }
        }

        System.getProperty("image")?.let { image ->
            val bytes = ImgResize.ResizeImageAndSaveAspect(image, System.getProperty("max").toInt())
                ?: return answer("could not resize $image: missing or not an image")
            // -Dout must also be given; the resized bytes are written there as they are.
            File(System.getProperty("out")).writeBytes(bytes)
            val size = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            answer("resized to ${size.width}x${size.height}: ${System.getProperty("out")} (${bytes.size} bytes)")
        }
    }
}
