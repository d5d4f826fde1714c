/*
 * Firebase messaging service that passes each callback's arguments to PushPole first. It then
 * keeps the FCM token and the push payload in the same FlutterSharedPreferences file that
 * MainActivity opens. onNewToken stores a changed token and posts it on a new thread through
 * TokenSender. The post's result is written back as need_to_resend_token, which
 * MainActivity.onCreate checks. onMessageReceived saves the data map as JSON under
 * push_notification_data and hands it to PushNotificationHandler.
 */
package com.torneza

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pushpole.sdk.PushPole
import org.json.JSONObject

class CustomFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * The manager is nullable here: if there is no manager, the token is still sent but the
         * result is not stored.
         */
        private fun sendTokenToServer(token: String, preferencesManager: SharedPreferencesManager?) {
            val result = TokenSender().sendToken(token)
            // Stores sendToken's Boolean as need_to_resend_token; MainActivity.onCreate reads this
            // to decide whether to post the token again.
            preferencesManager?.putBoolean("need_to_resend_token", result)
        }

        /**
         * Same as sendTokenToServer but needs a manager; handleToken reaches it only after
         * dereferencing one.
         */
        private fun resendToken(token: String, preferencesManager: SharedPreferencesManager) {
            val result = TokenSender().sendToken(token)
            preferencesManager.putBoolean("need_to_resend_token", result)
        }
    }

    /**
     * Creates the shared manager only when none exists yet, so a manager already made by
     * MainActivity is reused.
     */
    private fun ensurePreferences() {
        if (SharedPreferencesManager.getInstance() == null) {
            SharedPreferencesManager.getOrCreate(applicationContext, "FlutterSharedPreferences", Context.MODE_PRIVATE)
        }
    }

    /**
     * Empty or missing stored token: store the new one, mark a resend as pending, and send it. A
     * different stored token: store the new one, mark pending and send. Same token: nothing is sent.
     */
    private fun handleToken(token: String) {
        val preferencesManager = SharedPreferencesManager.getInstance()
        val storedToken = preferencesManager?.getString("token_firebase", "")

        if (storedToken.isNullOrEmpty()) {
            preferencesManager?.putString("token_firebase", token)
            preferencesManager?.putBoolean("need_to_resend_token", true)
            // The post runs on a new thread because HttpURLConnection blocks, and network calls on
            // the main thread throw NetworkOnMainThreadException.
            Thread { sendTokenToServer(token, preferencesManager) }.start()
        } else if (storedToken != token) {
            // This branch is reached only when storedToken is non-empty, which means the manager
            // was non-null.
            preferencesManager!!.putString("token_firebase", token)
            preferencesManager.putBoolean("need_to_resend_token", true)
            Thread { resendToken(token, preferencesManager) }.start()
        }
    }

    override fun onDeletedMessages() {
        PushPole.k(this).a()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        PushPole.k(this).b(remoteMessage)

        // The service can run without MainActivity having created the shared instance, so create
        // it here.
        ensurePreferences()
        // Built from the message's data map. Its string form is saved so MainActivity.onCreate can
        // replay it when push_notification_check_data_again is set.
        val jsonData = JSONObject(remoteMessage.data)
        val preferencesManager = SharedPreferencesManager.getInstance()
        preferencesManager?.putString("push_notification_data", jsonData.toString())
        val notificationHandler = PushNotificationHandler()
        notificationHandler.handleNotification(jsonData, applicationContext)
    }

    override fun onMessageSent(message: String) {
        PushPole.k(this).c(message)
    }

    override fun onNewToken(token: String) {
        PushPole.k(this).d(token)
        ensurePreferences()
        handleToken(token)
    }

    override fun onSendError(message: String, exception: Exception) {
        PushPole.k(this).e(message, exception)
    }
}
