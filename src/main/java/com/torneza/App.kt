/*
 * Application class that records the device's ANDROID_ID for request headers and registers a
 * PushPole listener. onCreate must run before TokenSender builds a request, because getDeviceId
 * reads a lateinit field that throws until it is set. The listener's a callback sends a broadcast
 * with the action <package>.ReceivePush. MainActivity's receiver picks up that broadcast and
 * forwards it to Dart.
 */
package com.torneza

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.pushpole.sdk.PushPole
import com.pushpole.sdk.c
import com.pushpole.sdk.d_2
import io.flutter.app.FlutterApplication
import kotlin.time.Duration.Companion.seconds
import org.json.JSONException
import org.json.JSONObject

class App : FlutterApplication() {

    companion object {
        /**
         * Reading this through getDeviceId before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var deviceId: String
        fun getDeviceId() = deviceId

        /**
         * Returns the Firebase analytics instance on each call; AnalyticsLogger fetches it once
         * per event.
         */
        fun getFirebaseAnalytics(): FirebaseAnalytics = Firebase.analytics
    }

    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * On the main thread the runnable runs at once. From any other thread it is posted to the main
     * looper and runs only after a 5000 ms delay.
     */
    private fun runOnMainThread(runnable: Runnable) {
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            runnable.run()
        } else {
            Handler(Looper.getMainLooper()).postDelayed(
                runnable, 5.seconds.inWholeMilliseconds
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // This is assigned first in onCreate, before PushPole is set up.
        App.deviceId = getAndroidId()
        PushPole.initialize(this, true)
        PushPole.n(
            object : PushPole.g_2 {

                override fun e(jsonObject: JSONObject) {

                }

                override fun a(data: d_2) {
                    try {
                        // A broadcast is sent only when f() is non-null. Its toString becomes the
                        // data extra, which MainActivity's receiver parses as JSON.
                        if (data.f() != null) {
                            //I use this Intent + BroadcastReceiver to call the plugin
                            val dataIntent = Intent(applicationContext.packageName + ".ReceivePush")
                            // setPackage limits delivery to this app, which matches the
                            // not-exported receiver that MainActivity registers.
                            dataIntent.setPackage(applicationContext.packageName)
                            dataIntent.putExtra("data", data.f().toString())

                            runOnMainThread {
                                this@App.applicationContext.sendBroadcast(dataIntent)
                            }
                        }
                    } catch (e: JSONException) {
                        Log.v("Application", e.message!!)
                    }
                }

                override fun c(data: d_2) {
                }

                override fun d(data: d_2) {
                }

                override fun b(data: d_2, button: c) {
                }
            }
        )
    }

}
