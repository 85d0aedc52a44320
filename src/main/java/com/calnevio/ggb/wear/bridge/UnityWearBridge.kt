/*
 * Bridges a Unity side and paired Wear OS nodes through the Wearable APIs, using a singleton whose
 * state is the application, the listening flag and one callback. initialize stores the application
 * and callback, then calls resume, which registers the message and data listeners once. pause
 * removes the listeners, and dispose also drops the callback. Incoming messages lose their leading
 * slash and reach the callback as path and UTF-8 text. Outgoing traffic goes through sendEvent and
 * sendMessage, which add the slash back and send to every connected node, and a "session" event is
 * first rewritten into a smaller token JSON.
 */
package com.calnevio.ggb.wear.bridge

import android.app.Application
import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import org.json.JSONObject

object UnityWearBridge {
    private const val COMPANION_CAPABILITY = "bridarel/wearoscompanion"
    private const val TAG = "UnityWearBridge"

    /**
     * Guards resume and pause so each listener is added or removed only once per cycle.
     */
    private var isListening = false
    /**
     * Set by initialize; pause and resume return early until then.
     */
    private lateinit var application: Application
    private var unityCallback: UnityWatchEventCallback? = null

    /**
     * Exposes the capability name to Java callers as a static getter, for example to pass to
     * queryCapability.
     */
    @JvmStatic
    val companionCapability: String
        get() = COMPANION_CAPABILITY

    interface CapabilityQueryCallback {
        fun onCapabilityResult(isPresent: Boolean)
    }

    /**
     * Runs for every message while listening; with no callback set, the event is logged and
     * dropped.
     */
    private val messageListener = MessageClient.OnMessageReceivedListener { messageEvent ->
        val payload = try {
            String(messageEvent.data, Charsets.UTF_8)
        } catch (_: Throwable) {
            ""
        }
        // Strips one leading slash, so "/session" arrives as "session", matching the bare names
        // sendEvent takes.
        val path = messageEvent.path.let { if (it.startsWith("/")) it.substring(1) else it }
        // Only the first 64 characters of the payload are logged.
        Log.d(TAG, "onMessageReceived path=$path from=${messageEvent.sourceNodeId} len=${messageEvent.data.size} payload='${payload.take(64)}'")
        unityCallback?.onWatchEvent(path, payload)
    }

    // Data layer changes are not handled; the listener is only registered alongside the message listener
    private val dataListener = DataClient.OnDataChangedListener { _ ->
    }

    /**
     * Maps the keys UserId, AccessToken and Server to userId, token and server, so
     * {"UserId":7,"AccessToken":"a","Server":"s"} becomes {"userId":7,"token":"a","server":"s"}.
     * UserId may be any JSON type, but the other two must be strings or the result is null. Null
     * input or unparsable JSON also yields null.
     */
    private fun convertSessionToUserToken(sessionJson: String?): String? {
        return try {
            Log.d(TAG, "Converting session data; len=${sessionJson?.length ?: 0}")
            if (sessionJson == null) return null
            val root = JSONObject(sessionJson)
            val userId = root.opt("UserId") // Any
            val accessToken = root.opt("AccessToken") as? String
            val server = root.opt("Server") as? String
            if (userId != null && accessToken != null && server != null) {
                val json = JSONObject().apply {
                    put("userId", userId)
                    put("token", accessToken)
                    put("server", server)
                }.toString()
                Log.d(TAG, "Session converted successfully; outLen=${json.length}")
                json
            } else {
                Log.w(TAG, "Failed to extract required fields from session data")
                null
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Error converting session to user token", ex)
            null
        }
    }

    @JvmStatic
    fun dispose() {
        // Listeners are removed but application stays set, so a later resume re-registers them
        // while events go nowhere until initialize supplies a new callback.
        pause()
        unityCallback = null
        Log.d(TAG, "Disposed")
    }

    @JvmStatic
    fun initialize(context: Context, callback: UnityWatchEventCallback) {
        application = context.applicationContext as Application
        unityCallback = callback
        resume()
        Log.d(TAG, "Initialized")
    }

    @JvmStatic
    fun pause() {
        // Does nothing before initialize or when already paused.
        if (!this::application.isInitialized) return
        if (isListening) {
            Wearable.getMessageClient(application).removeListener(messageListener)
            Wearable.getDataClient(application).removeListener(dataListener)
            isListening = false
            Log.d(TAG, "Paused listeners")
        }
    }

    @JvmStatic
    fun queryCapability(capability: String, callback: CapabilityQueryCallback) {
        Log.d(TAG, "queryCapability: $capability")
        // The result arrives asynchronously. Present means at least one node advertises the
        // capability, reachable or not, since FILTER_ALL is used; any failure reports false.
        Wearable.getCapabilityClient(application)
            .getCapability(capability, CapabilityClient.FILTER_ALL)
            .addOnSuccessListener { capInfo ->
                val present = capInfo.nodes.isNotEmpty()
                Log.d(TAG, "queryCapability result: $capability present=${present} nodes=${capInfo.nodes.size}")
                callback.onCapabilityResult(present)
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "queryCapability failed: ${e.message}")
                callback.onCapabilityResult(false)
            }
    }

    @JvmStatic
    fun resume() {
        // Before initialize this is a no-op, so calling it early registers nothing.
        if (!this::application.isInitialized) return
        if (!isListening) {
            Wearable.getMessageClient(application).addListener(messageListener)
            Wearable.getDataClient(application).addListener(dataListener)
            isListening = true
            Log.d(TAG, "Resumed listeners")
        }
    }

    @JvmStatic
    fun sendEvent(eventName: String, eventPayload: String?) {
        Log.v(TAG, "sendEvent() enter: event=$eventName, payloadLen=${eventPayload?.length ?: 0}")
        // A null payload is sent as an empty message.
        var payloadStr = eventPayload ?: ""

        if (eventName == "session") {
            // On success the token event is issued first from the original payload, then the
            // converted JSON replaces the payload; on failure the original text is sent unchanged.
            val converted = convertSessionToUserToken(payloadStr)
            if (converted != null) {
                sendMixpanelTokenIfAvailable(eventPayload)
                payloadStr = converted
                Log.d(TAG, "Session payload converted to userTokenJson; newLen=${payloadStr.length}")
            } else {
                Log.w(TAG, "Failed to convert session data, sending original payload")
            }
        }

        Log.d(TAG, "sendEvent() calling sendMessage: event=$eventName, bytesLen=${payloadStr.toByteArray(Charsets.UTF_8).size}")
        sendMessage(eventName, payloadStr.toByteArray(Charsets.UTF_8))
        Log.v(TAG, "sendEvent() exit: event=$eventName")
    }

    private fun sendMixpanelTokenIfAvailable(sessionJson: String?) {
        try {
            Log.d(TAG, "Checking for Mixpanel token in session")
            // Reads the token from the original session text; an absent, non-string or empty value
            // sends nothing, and errors are only logged. Because its event name is not "session",
            // the nested sendEvent does not convert again.
            if (sessionJson == null) return
            val root = JSONObject(sessionJson)
            val token = root.opt("MixpanelToken") as? String
            if (!token.isNullOrEmpty()) {
                Log.d(TAG, "Sending mixpanel token separately")
                sendEvent("mixpanelToken", token)
            } else {
                Log.d(TAG, "No Mixpanel token present in session")
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Error sending mixpanel token", ex)
        }
    }

    @JvmStatic
    fun sendMessage(path: String, bytes: ByteArray?) {
        // Null bytes become an empty array and a missing leading slash is added, so "session" goes
        // out on "/session".
        val payload = bytes ?: ByteArray(0)
        val destination = if (path.startsWith("/")) path else "/$path"
        // Each call looks up the connected nodes anew and sends one message per node. With none,
        // only a warning is logged, and per-node results are only logged too.
        val task = Wearable.getNodeClient(application).connectedNodes
        task.addOnSuccessListener { nodes ->
            Log.d(TAG, "sendMessage path=$destination size=${payload.size} nodes=${nodes.size}")
            if (nodes.isEmpty()) {
                Log.w(TAG, "sendMessage: no connected nodes")
            }
            nodes.forEach { node ->
                val sendTask = Wearable
                    .getMessageClient(application)
                    .sendMessage(node.id, destination, payload)
                sendTask.addOnSuccessListener {
                    Log.d(TAG, "sendMessage delivered to ${node.displayName} (${node.id})")
                }.addOnFailureListener { e ->
                    Log.w(TAG, "sendMessage failed to ${node.displayName} (${node.id}): ${e.message}")
                }
            }
        }.addOnFailureListener { e ->
            Log.w(TAG, "sendMessage: node discovery failed: ${e.message}")
        }
    }

    /**
     * Implemented by the caller to receive each incoming message as its slash-stripped path and
     * decoded text.
     */
    interface UnityWatchEventCallback {
        fun onWatchEvent(eventName: String, eventPayload: String)
    }
}
