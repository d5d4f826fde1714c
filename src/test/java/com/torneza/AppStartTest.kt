/*
 * Checks that launching MainActivity brings up the app state and its method channels, and that a
 * push stored from an earlier run is handled again at start.
 */
package com.torneza

import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

class AppStartTest : AppTest() {
    @Test
    fun startsAppAndMainActivityWithTheirChannels() {
        val activity = launchMain().get()

        assertEquals(DeviceIdPlugin.DEVICE_ID, App.getDeviceId())
        assertNotNull(SharedPreferencesManager.getInstance())
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Any answer other than notImplemented shows that the channel's handler is registered,
        // even for an unknown method.
        assertFalse(messenger.call("com.torneza/sentry", "unknown").notImplemented)
        assertEquals(emptyList<Any>(), messenger.call("com.torneza/downloader", "loadTasks").value)
    }

    @Test
    fun storedPushIsHandledAgainAtStart() {
        preferences().edit()
            .putString("push_notification_data", """{"Type":"AutoDownload","Content":"{}","PushId":"p2"}""")
            .putBoolean("push_notification_check_data_again", true)
            .commit()
        launchMain()
        // Start handles the stored push asynchronously, so the test waits for the unique work to
        // appear.
        waitUntil { WorkManager.getInstance(app).getWorkInfosForUniqueWork("DownloadScheduler").get().isNotEmpty() }

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("DownloadScheduler").get().single()
        assertEquals("p2", inputOf(work.id.toString()).getString("push_id"))
    }
}
