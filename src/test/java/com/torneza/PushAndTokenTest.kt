/*
 * Covers what arrives from outside the UI: new Firebase tokens and how they reach the backend,
 * with a retry at the next start, AutoDownload and OpenUrl pushes, the daily alarm notification
 * and the boot broadcast. Each test drives CustomFirebaseMessagingService or a receiver directly.
 * It then checks preferences, WorkManager's unique work, the shadow NotificationManager or the
 * backend.
 */
package com.torneza

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.torneza.receivers.BootCompleteReceiver
import com.torneza.receivers.DailyAlarmReceiver
import com.torneza.worker.RetryDownloadWorker
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushAndTokenTest : AppTest() {
    /**
     * Built lazily, so the service is created only after startHost has set up Firebase and
     * WorkManager.
     */
    private val service by lazy { Robolectric.buildService(CustomFirebaseMessagingService::class.java).create().get() }
    private val manager by lazy { app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    private val notifications by lazy { shadowOf(manager) }

    @Test
    fun newTokenIsStoredAndSent() {
        service.onNewToken("token-1")

        assertEquals("token-1", preferences().getString("token_firebase", null))
        // Sending is asynchronous; need_to_resend_token is cleared once the backend has the token.
        waitUntil { backend.token(DeviceIdPlugin.DEVICE_ID) == "token-1" && !preferences().getBoolean("need_to_resend_token", true) }

        // A second token replaces the first in both places.
        service.onNewToken("token-3")
        assertEquals("token-3", preferences().getString("token_firebase", null))
        waitUntil { backend.token(DeviceIdPlugin.DEVICE_ID) == "token-3" }
    }

    @Test
    fun failedTokenSendIsRetriedAtNextStart() {
        // Points token sending at a local address where nothing answers, so the send fails.
        System.setProperty("torneza.tokenUrl", "http://127.0.0.1:1/api/device/token")
        service.onNewToken("token-2")
        // The failure is reported to Sentry, and the resend flag stays set.
        waitUntil { sentryEvents.isNotEmpty() }
        assertTrue(preferences().getBoolean("need_to_resend_token", false))

        System.setProperty("torneza.tokenUrl", backend.tokenUrl())
        // Starting MainActivity sends the pending token again and clears the flag.
        launchMain()
        waitUntil { backend.token(DeviceIdPlugin.DEVICE_ID) == "token-2" && !preferences().getBoolean("need_to_resend_token", true) }
    }

    @Test
    fun autoDownloadPushSchedulesRetryWorker() {
        val content = """{"Id":"7","ParentId":"3","Title":"Movie","ImageUrl":"http://img"}"""
        service.onMessageReceived(RemoteMessage(bundleOf("Type" to "AutoDownload", "Content" to content, "PushId" to "p1")))

        assertEquals("p1", JSONObject(preferences().getString("push_notification_data", "")!!).getString("PushId"))
        // The unique work DownloadScheduler holds a single entry, tagged with
        // RetryDownloadWorker's class name and waiting for a connected network.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("DownloadScheduler").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(work.tags.contains(RetryDownloadWorker::class.java.name))
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        // The push's Content string is handed over unchanged, with the push id beside it.
        assertEquals(content, inputOf(work.id.toString()).getString("data_notification"))
        assertEquals("p1", inputOf(work.id.toString()).getString("push_id"))
    }

    @Test
    fun openUrlPushShowsNotificationWithItsPictures() {
        // The icon is served by the backend, so the notification fetches it over HTTP.
        val icon = addContent("9", "icon.png", File("src/main/res/mipmap-mdpi/ic_launcher.png").readBytes())
        val content = JSONObject(mapOf("Title" to "New film", "Description" to "Watch now", "Url" to "https://torneza.example/film/9", "LargeIcon" to icon, "BigPicture" to icon))
        service.onMessageReceived(RemoteMessage(bundleOf("Type" to "OpenUrl", "Content" to content.toString())))

        // OpenUrl notifications use id 10 on the TorneZa channel, and tapping one opens the push's
        // Url.
        val notification = notifications.getNotification(10)
        assertEquals("TorneZa", notification.channelId)
        assertEquals("New film", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Watch now", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(Uri.parse("https://torneza.example/film/9"), shadowOf(notification.contentIntent).savedIntent.data)
        assertNotNull(notification.getLargeIcon())
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))

        val file = folder.newFile("icon.png").apply { writeBytes(File("src/main/res/mipmap-mdpi/ic_launcher.png").readBytes()) }
        content.put("LargeIcon", "file://${file.path}").remove("BigPicture")
        service.onMessageReceived(RemoteMessage(bundleOf("Type" to "OpenUrl", "Content" to content.toString())))
        assertNotNull(notifications.getNotification(10).getLargeIcon())

        manager.cancelAll()
        // An OpenUrl push without Content shows nothing.
        service.onMessageReceived(RemoteMessage(bundleOf("Type" to "OpenUrl")))
        assertEquals(0, notifications.size())
    }

    @Test
    fun dailyAlarmShowsNotificationOnItsChannel() {
        app.sendBroadcast(Intent(app, DailyAlarmReceiver::class.java))
        idle()

        // The daily alarm posts id 68 on a channel that exists in the manager.
        val notification = notifications.getNotification(68)
        assertNotNull(manager.getNotificationChannel(notification.channelId))
    }

    @Test
    fun bootCompletedIsTakenWithoutEffect() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // A receiver is registered for the boot broadcast, yet receiving it posts nothing and
        // schedules no retry work.
        assertTrue(shadowOf(app).getReceiversForIntent(boot).any { it is BootCompleteReceiver })
        app.sendBroadcast(boot)
        idle()

        assertEquals(0, notifications.size())
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(RetryDownloadWorker::class.java.name).get().isEmpty())
    }
}
