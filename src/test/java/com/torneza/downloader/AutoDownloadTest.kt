/*
 * Tests the auto-download path under Robolectric. A push message or a RetryDownloadWorker run
 * leads to downloads being queued, DownloadStarter.queueDownload writes task and download rows,
 * and WorkManager's test driver releases each task's work so its bytes land in the BitmapLoader
 * cache folder. Both DAOs wrap the same DownloadDbHelper instance, so the assertions read the rows
 * the app code wrote. Each task's taskId is also the UUID of its WorkManager work, which is how
 * runDownload and the state checks find that work.
 */
package com.torneza.downloader

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.os.bundleOf
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.google.firebase.messaging.RemoteMessage
import com.torneza.AppTest
import com.torneza.BitmapLoader
import com.torneza.CustomFirebaseMessagingService
import com.torneza.SharedPreferencesManager
import com.torneza.worker.RetryDownloadWorker
import java.io.File
import java.util.UUID
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AutoDownloadTest : AppTest() {
    /**
     * Seeded, so every run gets the same 150,000 bytes, which is more than the 60,000-byte prefix
     * the resume case writes.
     */
    private val video = Random(7).nextBytes(150_000)
    /**
     * A one-cue subtitle file; it is compared byte for byte after download.
     */
    private val subtitle = "1\n00:00:01,000 --> 00:00:02,000\nHello\n".toByteArray()
    /**
     * Id 7 is the content id the tests add files under, and ParentId 3 matches the parent id that
     * queue passes.
     */
    private val push = """{"Id":"7","ParentId":"3","Title":"Movie","ImageUrl":"http://img"}"""
    /**
     * Lazy, so DownloadDbHelper.getInstance(app) runs on first use inside a test and not when the
     * class is constructed.
     */
    private val tasks by lazy { TaskDao(DownloadDbHelper.getInstance(app)) }
    private val downloads by lazy { DownloadDao(DownloadDbHelper.getInstance(app)) }

    /**
     * Runs the worker directly, without WorkManager. runAttemptCount lets a test act as a late
     * retry of the same work.
     */
    private fun retryWorker(runAttemptCount: Int = 0) = TestListenableWorkerBuilder<RetryDownloadWorker>(app)
        .setInputData(workDataOf("data_notification" to push, "push_id" to "p1", "send_log" to false))
        .setRunAttemptCount(runAttemptCount)
        .build()

    /**
     * Every queued download shares the title, image, parent "3" and key, so only the content id,
     * URL and file name vary between calls.
     */
    private fun queue(contentId: String, url: String, fileName: String) = DownloadStarter().queueDownload(
        app, tasks, downloads, 0L, "Movie", "http://img", null, "3", contentId, url, fileName, false, "key")

    /**
     * The assertions that follow read results at once, so the released work is expected to have
     * finished by the time this returns.
     */
    private fun runDownload(task: DownloadTask) = testDriver().setAllConstraintsMet(UUID.fromString(task.taskId))

    /**
     * Downloads are written to the BitmapLoader cache folder under their file name.
     */
    private fun cached(name: String) = File(BitmapLoader().getCacheFolder(app), name)

    @Test
    fun autoDownloadPushFetchesSubtitleAndVideo() {
        // Content 7 gets one video quality and one subtitle, so two download rows are expected
        // below.
        addContent("7", "720.mp4", video)
        addContent("7", "a.srt", subtitle)
        Robolectric.buildService(CustomFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundleOf("Type" to "AutoDownload", "Content" to push, "PushId" to "p1")))
        // single() fails unless the push enqueued exactly one work under the unique name
        // DownloadScheduler.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("DownloadScheduler").get().single().id
        // The periodic work runs only once both its constraints and its period delay are marked as
        // met.
        testDriver().setAllConstraintsMet(periodic)
        testDriver().setPeriodDelayMet(periodic)

        // After one pass the scheduler is expected to be CANCELLED, not still enqueued for another
        // period.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(periodic).get()!!.state)
        assertEquals(2, downloads.getAll().size)
        // Queueing only enqueues each task's work, which still waits for its constraints, so each
        // task is run here.
        tasks.allTasks.forEach { runDownload(it) }
        assertTrue(tasks.allTasks.all { it.status == DownloadStatus.COMPLETE })
        assertArrayEquals(video, cached("720.mp4").readBytes())
        assertArrayEquals(subtitle, cached("a.srt").readBytes())
        // The lookup by content id is expected to give the video's task, typed from its .mp4 file.
        assertEquals("video/mp4", tasks.getTaskByContentId("7").mimeType)
        // The notification id is the content id string's hashCode. For "7" that is 55, the code of
        // the character '7'.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification("7".hashCode())
        assertEquals("Download complete", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    @Test
    fun retryWorkerRetriesUntilAutoDownloadIsOn() {
        // The FlutterSharedPreferences store is created before the worker runs and writes its
        // flag.
        SharedPreferencesManager.getOrCreate(app, "FlutterSharedPreferences", 0)
        addContent("7", "a.srt", subtitle)
        // Content 7 has only a subtitle and no video quality, so the worker is expected to ask for
        // a retry, set the check-again flag and queue nothing.
        assertEquals(ListenableWorker.Result.retry(), retryWorker().doWork())
        assertTrue(preferences().getBoolean("push_notification_check_data_again", false))
        assertTrue(tasks.allTasks.isEmpty())

        // The link URL now points at port 1 on loopback, where the request is expected to fail. A
        // failed request must also give retry.
        System.setProperty("torneza.downloadLinkUrl", "http://127.0.0.1:1/api/content/getDownloadLink")
        assertEquals(ListenableWorker.Result.retry(), retryWorker().doWork())

        // A late attempt (31) is expected to give up with failure and to remove the check-again
        // flag rather than leave it set.
        assertEquals(ListenableWorker.Result.failure(), retryWorker(runAttemptCount = 31).doWork())
        assertFalse(preferences().contains("push_notification_check_data_again"))
    }

    @Test
    fun queueDownloadDispatchesAnExistingTaskByItsStatus() {
        val link = addContent("11", "720.mp4", video)
        queue("11", link, "720.mp4")
        // The first queue creates a fresh task whose status is ENQUEUED.
        val first = tasks.getTaskByContentId("11")
        assertEquals(DownloadStatus.ENQUEUED, first.status)

        // Queueing again while the task is RUNNING or PAUSED must keep the same taskId, so no
        // second work is created.
        for (status in listOf(DownloadStatus.RUNNING, DownloadStatus.PAUSED)) {
            tasks.updateProgress("11", status, 10, 10, 100, 0)
            queue("11", link, "720.mp4")
            assertEquals(first.taskId, tasks.getTaskByContentId("11").taskId)
        }

        // A FAILED task is replaced: the new task has a new id, and WorkManager holds ENQUEUED
        // work under that id.
        tasks.updateProgress("11", DownloadStatus.FAILED, 10, 10, 100, 0)
        queue("11", link, "720.mp4")
        val retried = tasks.getTaskByContentId("11")
        assertNotEquals(first.taskId, retried.taskId)
        assertEquals(DownloadStatus.ENQUEUED, retried.status)
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(retried.taskId)).get()!!.state)

        // A COMPLETE task whose file is there resumes: only the missing bytes are fetched.
        cached("720.mp4").writeBytes(video.copyOf(60_000))
        // A progress of 40 matches the file: 60,000 of 150,000 bytes is 40 percent.
        tasks.updateProgress("11", DownloadStatus.COMPLETE, 40, 60_000, video.size.toLong(), 0)
        queue("11", link, "720.mp4")
        val resumed = tasks.getTaskByContentId("11")
        // inputOf reads the input data of the work enqueued under this task id.
        assertTrue(inputOf(resumed.taskId).getBoolean("is_resume", false))
        runDownload(resumed)
        // Equality with the whole video shows that the 90,000 missing bytes were appended after
        // the 60,000 that were kept.
        assertArrayEquals(video, cached("720.mp4").readBytes())
        // Resuming the whole file finds nothing left to fetch: it stays complete and untouched.
        queue("11", link, "720.mp4")
        // The resume offset is now 150,000, the full length, and the test server answers a range
        // from there with 416.
        runDownload(tasks.getTaskByContentId("11"))
        val whole = tasks.getTaskByContentId("11")
        // Status, progress and byte count are expected unchanged: COMPLETE, 100 and 150,000.
        assertEquals(listOf(DownloadStatus.COMPLETE, 100, video.size.toLong()), listOf(whole.status, whole.progress, whole.currentByte))
        assertArrayEquals(video, cached("720.mp4").readBytes())

        // Two contents share one URL. Only one task is expected for it, so a URL already held by a
        // task gets no second task.
        queue("12", "$link.srt", "a.srt")
        queue("13", "$link.srt", "a.srt")
        assertEquals(1, tasks.allTasks.count { it.url == "$link.srt" })
    }

    @Test
    fun failedDownloadIsRecorded() {
        // Nothing was added for content 14, so the link points to a file the server does not have.
        queue("14", "${backend.baseUrl()}/files/14/missing.mp4?pid=14", "missing.mp4")
        val task = tasks.getTaskByContentId("14")
        runDownload(task)

        // The failure shows both in the task row and in the WorkManager state of the work.
        assertEquals(DownloadStatus.FAILED, tasks.getTaskByContentId("14").status)
        assertEquals(WorkInfo.State.FAILED, WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(task.taskId)).get()!!.state)

        // The two tables name their content id column differently: content_id in task, contentId
        // in download.
        tasks.execRawQuery("DELETE FROM task WHERE content_id = 14")
        downloads.executeRaw("DELETE FROM download WHERE contentId = 14")
        assertTrue(tasks.allTasks.isEmpty() && downloads.getAll().isEmpty())
    }
}
