/*
 * Dispatches a push payload by its Type. AutoDownload hands the content to DownloadScheduler, and
 * OpenUrl parses the content as nested JSON and shows a notification through NotificationShower.
 */
package com.torneza

import android.content.Context
import com.torneza.worker.DownloadScheduler
import org.json.JSONObject

class PushNotificationHandler {

    fun handleNotification(data: JSONObject, applicationContext: Context, showInForeground: Boolean = true) {
        // A missing Content or Type, or any failure below, is caught and printed, so the payload
        // is dropped; any other Type value does nothing.
        try {
            val content = data.getString("Content")
            val type = data.getString("Type")
            var pushId = ""
            if (data.has("PushId")) {
                pushId = data.getString("PushId")
            }

            if (type == "AutoDownload") {
                val scheduler = DownloadScheduler()
                scheduler.enqueueDownload(applicationContext, content, pushId, false)
            } else if (type == "OpenUrl") {
                showOpenUrlNotification(applicationContext, content)
            }
        } catch (e: Exception) {
            println(e)
        }
    }

    private fun showOpenUrlNotification(context: Context, json: String) {
        // Title, Description and Url are required and throw into the caller's catch; LargeIcon and
        // BigPicture stay null when absent.
        val obj = JSONObject(json)

        val title = obj.getString("Title")
        val description = obj.getString("Description")
        val url = obj.getString("Url")
        var largeIcon: String? = null
        if (obj.has("LargeIcon")) {
            largeIcon = obj.getString("LargeIcon")
        }

        var bigPicture: String? = null
        if (obj.has("BigPicture")) {
            bigPicture = obj.getString("BigPicture")
        }

        val shower = NotificationShower()
        shower.showNotification(context, title, description, url, largeIcon, bigPicture)
    }
}
