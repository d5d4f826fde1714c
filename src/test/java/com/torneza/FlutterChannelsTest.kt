/*
 * Exercises the Sentry log channel and the forwarding of push payloads to Dart, through the binary
 * messenger of a launched MainActivity.
 */
package com.torneza

import android.content.Intent
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class FlutterChannelsTest : AppTest() {
    @Test
    fun errorLogChannelReportsToSentry() {
        val messenger = launchMain().get().flutterEngine!!.dartExecutor.binaryMessenger

        assertEquals("Success", messenger.call("com.torneza/sentry", "sendLog", mapOf("log" to "disk full")).value)
        assertEquals("disk full", sentryEvents.single().message!!.formatted)

        // Without the log argument the handler answers an error whose code keeps its trailing
        // space.
        val missing = messenger.call("com.torneza/sentry", "sendLog")
        assertEquals("invalid_data ", missing.code)
        assertEquals("Log is null!", missing.message)

        val answer = messenger.call("com.torneza/sentry", "sendLogStackTrace", mapOf("message" to "boom", "stackTrace" to "at main"))
        assertEquals("Success", answer.value)
        // The stack-trace call is reported as a throwable whose message holds both arguments, each
        // after its name.
        val reported = sentryEvents.last().throwable!!.message!!
        assertTrue(reported, reported.contains("message boom") && reported.contains("stackTrace at main"))
    }

    @Test
    fun pushPoleNotificationReachesDartWhileResumed() {
        val controller = launchMain()
        // Records what the app sends to Dart, in order.
        val sent = controller.get().flutterEngine!!.dartExecutor.binaryMessenger.sent
        val service = Robolectric.buildService(CustomFirebaseMessagingService::class.java).create().get()

        service.onMessageReceived(RemoteMessage(bundleOf("custom_content" to """{"movie":"42"}""")))
        idle()
        // The channel and method names are asserted exactly as the app spells them.
        assertEquals("com.filmeno/pushnotificaiton", sent.single().channel)
        assertEquals("Filmenoo#onNotificationReceived", sent.single().method)
        assertEquals("42", JSONObject(sent.single().arguments as String).getJSONObject("data").getString("movie"))

        // A payload that is not JSON is still forwarded, as an empty object.
        app.sendBroadcast(Intent("com.torneza.ReceivePush").setPackage("com.torneza").putExtra("data", "not json"))
        idle()
        assertEquals("{}", sent.last().arguments)

        // Once paused, a new push is not forwarded, so the count stays at the two earlier
        // messages.
        controller.pause()
        service.onMessageReceived(RemoteMessage(bundleOf("custom_content" to """{"movie":"43"}""")))
        idle()
        assertEquals(2, sent.size)
    }
}
