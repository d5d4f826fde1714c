// Stand-in for the PushPole push SDK (not served on a registry). Its servers are not rebuilt: a
// Firebase message whose data carry "custom_content" (a JSON object) is taken as PushPole's and
// handed to the registered listener; any other message is left alone.
package com.pushpole.sdk

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

object PushPole {

    /** Listener for PushPole notifications; [a] receives each one that arrives. */
    interface g_2 {
        fun e(jsonObject: JSONObject)
        fun a(data: d_2)
        fun c(data: d_2)
        fun d(data: d_2)
        fun b(data: d_2, button: c)
    }

    private var listener: g_2? = null

    @JvmStatic
    fun initialize(context: Context, showDialog: Boolean) {
    }

    @JvmStatic
    fun n(listener: g_2) {
        this.listener = listener
    }

    @JvmStatic
    fun k(context: Context): PushPole = this

    fun a() {
    }

    fun b(remoteMessage: RemoteMessage) {
        val customContent = remoteMessage.data["custom_content"] ?: return
        listener?.a(d_2(JSONObject(customContent)))
    }

    fun c(message: String) {
    }

    fun d(token: String) {
    }

    fun e(message: String, exception: Exception) {
    }
}

/** One PushPole notification; [f] gives its custom content. */
class d_2(private val customContent: JSONObject?) {
    fun f(): JSONObject? = customContent
}

/** A notification button. */
class c
