/*
 * Runs as periodic background work that turns a download push into queued downloads. doWork parses
 * the push JSON from input data and asks the server whether the content may auto-download. If it
 * may, startDownloads picks the default-quality link, queues a subtitle and a video download, and
 * cancels the periodic job. A shared preference flag marks a pending retry: it is set when the
 * fetch fails or auto-download is off, and cleared once a response parses or the retries run out.
 */
package com.torneza.worker

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.torneza.AnalyticsLogger
import com.torneza.App
import com.torneza.BitmapLoader
import com.torneza.SharedPreferencesManager
import com.torneza.TokenSender
import com.torneza.downloader.DownloadDao
import com.torneza.downloader.DownloadDbHelper
import com.torneza.downloader.DownloadStarter
import com.torneza.downloader.TaskDao
import org.json.JSONObject

class RetryDownloadWorker(appContext: Context, params: WorkerParameters) :
    Worker(appContext, params) {
    /**
     * runAttemptCount starts at 0, so failure comes on the run where it reaches 31, after 31
     * earlier attempts.
     */
    private val maxRetries = 30
    private fun logError(s: String?) {
        println(s.toString())
    }

    /**
     * Any exception here, including a missing key in the response, is logged and swallowed, so
     * doWork still returns success.
     */
    private fun startDownloads(
        responseDownloadLink: String,
        title: String,
        imageUrl: String,
        seasonTitle: String?,
        parentId: String,
        contentId: String,
        pushId: String,
        context: Context
    ) {

        try {

            val obj = JSONObject(responseDownloadLink)
            // The retry flag is cleared as soon as these three keys parse, before it is known
            // whether any item matches the default quality.
            val subtitleLink = obj.getString("subtitleLink")
            val downloadLink = obj.getString("defaultQuality")
            val downloadItems = obj.getJSONArray("downloadItems")

            //REMOVE CHECK RETRY FLAG
            clearRetryFlag()

            // Every item is scanned; if several share the default quality, the last one's link
            // wins.
            var index = 0
            var link: String? = null
            while (downloadItems.length() > index) {
                val downloadItem = downloadItems.getJSONObject(index)
                if (downloadItem.getString("quality") == downloadLink) {
                    link = downloadItem.getString("link")
                }

                index++
            }

            // With no matching link nothing is queued and the periodic job keeps running.
            if (link != null) {
                val dbHelper = DownloadDbHelper.getInstance(context)
                val taskDao = TaskDao(dbHelper)
                val downloadDao = DownloadDao(dbHelper)
                val sp: SharedPreferences =
                    context.getSharedPreferences(
                        "namaashot.downloader.pref",
                        Context.MODE_PRIVATE
                    )
                val callId = sp.getLong("callback", 0L)

                val token = BitmapLoader().randomString(5)
                // The subtitle download gets a random id in place of a content id.
                DownloadStarter().queueDownload(
                    context, taskDao, downloadDao, callId, title, imageUrl,
                    seasonTitle, parentId, BitmapLoader().randomInt(1_000_000).toString(),
                    subtitleLink, BitmapLoader().getFileName(subtitleLink), false, token
                )

                // The push id is appended as an extra query parameter, so a link ending in ?q=hd
                // becomes ?q=hd&PushId=77.
                DownloadStarter().queueDownload(
                    context, taskDao, downloadDao, callId, title, imageUrl,
                    seasonTitle, parentId, contentId,
                    "${link}&PushId=${pushId}",
                    BitmapLoader().getFileName(link), true, token
                )
                // Stops the hourly retries now that both downloads are queued.
                DownloadScheduler().cancelDownload(context)
            }

        } catch (e: Exception) {
            println("Error " + e.message + " and " + e.cause)
            AnalyticsLogger().logError(e.toString())
        }

    }

    private fun clearRetryFlag() {
        SharedPreferencesManager.getInstance()
            ?.remove("push_notification_check_data_again")
    }

    private fun setRetryFlag() {
        SharedPreferencesManager.getInstance()
            ?.putBoolean("push_notification_check_data_again", true)
    }

    override fun doWork():Result {

        // Past the limit the flag is cleared and the job fails; a runAttemptCount of 1 marks the
        // first retry and is logged once.
        if(runAttemptCount > maxRetries) {
            clearRetryFlag()
            AnalyticsLogger().logLatestErrorAutoDownload()
            return Result.failure()
        }
        else if(runAttemptCount == 1)
            AnalyticsLogger().logFirstErrorAutoDownload()


        val data = inputData
        val dataNotification = data.getString("data_notification")
        val pushId = data.getString("push_id")
        //if no notification data return success
        if (dataNotification == null)
            return Result.success()

        // Errors in this outer block, such as a missing Id or Title key, are only printed and fall
        // through to success, so malformed push data is not retried.
        try {
            val pId = pushId ?: ""
            val notificationDataObj = JSONObject(dataNotification)
            val contentId = notificationDataObj.getString("Id")
            val parentId = notificationDataObj.getString("ParentId")
            val title = notificationDataObj.getString("Title")
            val imageUrl = notificationDataObj.getString("ImageUrl")
            val seasonTitle =
                if (notificationDataObj.has("SeasonTitle")) notificationDataObj.getString(
                    "SeasonTitle"
                ) else null
            val needLog =
                if (notificationDataObj.has("SendToSentry")) notificationDataObj.getBoolean(
                    "SendToSentry"
                ) else false
            // SendToSentry in the payload turns on an extra log carrying the device id and the raw
            // input data.
            if (needLog) AnalyticsLogger().logError(
                """
                    Received Push Download
                    DeviceId + ${App.getDeviceId()} 
                    data + $data
                """.trimIndent()
            )
            AnalyticsLogger().logReceivedPush(pId, contentId)

            try {
                // The torneza.downloadLinkUrl system property can override the endpoint, and
                // contentId is appended as a query parameter.
                val response =
                    TokenSender().fetchUrl("${System.getProperty("torneza.downloadLinkUrl", "https://api.streaming.example/api/content/getDownloadLink")}?contentId=$contentId")
                if (response == null) {
                    setRetryFlag()
                    return Result.retry()
                }

                val responseObj = JSONObject(response)
                val isAutoDownload = responseObj.getBoolean("autoDownload")

                // The flag is set before the auto-download check and cleared again inside
                // startDownloads once the response parses.
                setRetryFlag()
                // Auto-download being off is handled like a failed fetch: the job retries later
                // instead of finishing.
                if (!isAutoDownload) {
                    return Result.retry()
                }

                startDownloads(
                    response,
                    title,
                    imageUrl,
                    seasonTitle,
                    parentId,
                    contentId,
                    pId,
                    applicationContext
                )
            } catch (e: Exception) {
                // Network or JSON errors on the response schedule a retry, unlike errors in the
                // outer block.
                setRetryFlag()
                println("Error $e")
                logError(e.message)
                return Result.retry()
            }

        } catch (e: Exception) {
            println("Error " + e)

        }


        return Result.success()

    }
}
