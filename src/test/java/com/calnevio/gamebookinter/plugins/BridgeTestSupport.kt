/*
 * Test base that plays Unity for the plug-in. Each instance builds an Activity and a
 * GGBPluginInterface that has this Activity as its context and a listener that adds every answer
 * to answers. It also empties the billing store. send and await take answers by name, and purchase
 * puts a held purchase into the store before the test starts.
 */
package com.calnevio.gamebookinter.plugins

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StoreStandIn
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays Unity: an Activity as context and a listener that collects every answer. */
open class BridgeTestSupport {
    /**
     * A CopyOnWriteArrayList lets await search and remove entries while the listener may be adding
     * new ones from another thread.
     */
    val answers = CopyOnWriteArrayList<Pair<String, String?>>()
    val listener = object : NativeEvent {
        override fun onNativeMessage(eventName: String, eventPayload: String?) {
            answers += eventName to eventPayload
        }
    }
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * JUnit builds a new instance for each test, so this reset gives every test an empty store
     * before the plug-in sees it.
     */
    val plugin = GGBPluginInterface().apply {
        StoreStandIn.reset()
        setContext(activity)
        setEventListener(listener)
    }

    /** Sends an event and waits for the answer named [answer], which is taken from the list. */
    fun send(event: String, payload: String?, answer: String): String? {
        plugin.sendEvent(event, payload)
        return await(answer)
    }

    /**
     * Polls for up to 5 seconds, idling the main looper on each pass. The first answer with the
     * name is removed, so a second await for the same name waits for a new one. On time-out the
     * test fails, and the return below it is never reached.
     */
    fun await(answer: String): String? {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.firstOrNull { it.first == answer }?.let {
                answers.remove(it)
                return it.second
            }
            Thread.sleep(5)
        }
        fail("no $answer among $answers")
        return null
    }

    fun purchase(productId: String, token: String, acknowledged: Boolean, accountId: String = "") = Purchase(
        """{"orderId":"GPA.1","packageName":"com.example","productId":"$productId","purchaseTime":1,""" +
            """"purchaseState":0,"purchaseToken":"$token","acknowledged":$acknowledged""" +
            (if (accountId.isEmpty()) "}" else ""","obfuscatedAccountId":"$accountId"}"""), ""
    ).also { StoreStandIn.addPurchase(it) }
}
