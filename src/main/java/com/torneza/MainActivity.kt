/*
 * Flutter host activity that wires two method channels and starts pending work from stored
 * preferences. configureFlutterEngine answers Sentry logging calls and keeps the push channel.
 * onResume uses that channel to register a receiver for App's ReceivePush broadcast, and onPause
 * unregisters it, so pushes reach Dart only while the activity is resumed. onCreate opens the
 * preferences, re-sends the stored token on a thread when need_to_resend_token is set, and replays
 * a saved push when push_notification_check_data_again is set.
 */
package com.torneza

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.torneza.downloader.FlutterDownloaderPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.sentry.Sentry
import org.json.JSONException
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Set in registerPushReceiver and replaced by a new receiver on each resume; it is not cleared
     * on unregister.
     */
    private var pushPoleNotificationReceiver: PushNotificationReceiver? = null
    private var channelPushpol: MethodChannel? = null

    private val sentryChannel = "com.torneza/sentry"
    private val pushChannel = "com.filmeno/pushnotificaiton"

    /**
     * Methods other than the two below get no reply through result.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "sendLog" -> {
                val log = call.argument<String>("log")
                if (log != null) {
                    Sentry.captureMessage(log)
                    result.success("Success")
                } else {
                    result.error(
                        "invalid_data ", "Log is null!",
                        null
                    )
                }
            }

            "sendLogStackTrace" -> {
                // Neither argument is checked: a missing one is interpolated as the text null, and
                // success is still returned.
                val message = call.argument<String>("message")
                val stackTrace = call.argument<String>("stackTrace")

                // Wrapping the text in a Throwable makes Sentry record an exception rather than a
                // message. The Dart stack trace appears only as text inside the message.
                Sentry.captureException(
                    Throwable(
                        message = """
                    message $message
                    stackTrace $stackTrace
                """.trimIndent()
                    )
                )
                result.success("Success")
            }
        }
    }

    /**
     * Runs on the thread started in onCreate and writes sendToken's result back, so the next start
     * knows whether to try again.
     */
    private fun resendTokenOnStart(token: String) {
        val result = TokenSender().sendToken(token)
        SharedPreferencesManager.getInstance()?.putBoolean("need_to_resend_token", result)
    }

    private fun registerPushReceiver(context: Context) {
        // Does nothing until configureFlutterEngine has set channelPushpol.
        if (channelPushpol != null) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(context.packageName + ".ReceivePush")
            pushPoleNotificationReceiver = PushNotificationReceiver(channelPushpol!!)
            // RECEIVER_NOT_EXPORTED stops other apps from delivering this action. App's broadcast
            // still arrives because it is addressed to this package.
            ContextCompat.registerReceiver(
                context,
                pushPoleNotificationReceiver,
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    private fun unregisterPushReceiver(context: Context) {
        // Skipped when no receiver exists, because unregisterReceiver throws
        // IllegalArgumentException for a receiver it does not know.
        if (channelPushpol != null && pushPoleNotificationReceiver != null) {
            context.unregisterReceiver(pushPoleNotificationReceiver)
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The plugin is constructed for its side effects; the instance is not kept.
        FlutterDownloaderPlugin(applicationContext, activity, flutterEngine.dartExecutor)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, sentryChannel)
            .setMethodCallHandler { call, result -> handleMethodCall(call, result) }
        channelPushpol = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, pushChannel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before getInstance, so the reads below see a manager.
        SharedPreferencesManager.getOrCreate(applicationContext, "FlutterSharedPreferences", Context.MODE_PRIVATE)
        val preferencesManager = SharedPreferencesManager.getInstance()
        val needToResendToken = preferencesManager?.getBoolean("need_to_resend_token", false)
        val token = preferencesManager?.getString("token_firebase", "")

        if (needToResendToken == true && token != null) {
            Thread { resendTokenOnStart(token) }.start()
        }

        val pushNotificationData =
            preferencesManager?.getString("push_notification_data", "")
        val pushNotificationCheckDataAgain =
            preferencesManager?.getBoolean("push_notification_check_data_again", false)

        // The stored string must be valid JSON: JSONObject throws JSONException for an empty
        // string. It is handled off the main thread, as an OpenUrl push loads its pictures over
        // the network.
        if (pushNotificationCheckDataAgain == true && pushNotificationData != null) {
            val notificationHandler = PushNotificationHandler()
            Thread {
                notificationHandler.handleNotification(
                    JSONObject(pushNotificationData),
                    applicationContext,
                    false
                )
            }.start()
        }
    }

    override fun onPause() {
        unregisterPushReceiver(this)
        super.onPause()
    }

    override fun onResume() {
        registerPushReceiver(this)
        super.onResume()
    }

    class PushNotificationReceiver(private val channel: MethodChannel) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: ""

            // Any other action is ignored.
            if (action == context.packageName + ".ReceivePush") {
                val msg = JSONObject()
                try {
                    // If the extra is absent, put with null leaves msg without a data key. If the
                    // extra is not valid JSON, the error is printed and msg stays empty.
                    msg.put("data", intent.getStringExtra("data")?.let { JSONObject(it) })
                } catch (e: JSONException) {
                    println("Failed to parse notification")
                }
                // Dart receives the JSON as a string, not a map, and the method is invoked even
                // after a parse failure.
                channel.invokeMethod("Filmenoo#onNotificationReceived", msg.toString())
            }
        }
    }
}
