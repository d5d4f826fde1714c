/*
 * Acts as the Dart side of the downloader method channel. MainActivity is launched so that its
 * engine's messenger holds the channel handler, and call sends each method with a map of arguments
 * and returns the recorded Answer. Downloads then run, as in the other tests, by releasing the
 * WorkManager work whose id is the task id that enqueue answered. One case swaps in a WorkManager
 * with a real worker thread and a server that stalls mid-transfer, so that a pause lands during a
 * running download.
 */
package com.torneza.downloader

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.sun.net.httpserver.HttpServer
import com.torneza.AppTest
import com.torneza.BitmapLoader
import com.torneza.MainActivity
import com.torneza.worker.RetryDownloadWorker
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DownloaderPluginTest : AppTest() {
    /**
     * Seeded, so every run gets the same 100,000 bytes. The stalling server sends the first 50,000
     * before it waits.
     */
    private val video = Random(21).nextBytes(100_000)
    private val tasks by lazy { TaskDao(DownloadDbHelper.getInstance(app)) }
    /**
     * Each test sets this through launchMain. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    /**
     * The engine is set in the activity's onCreate, so the activity must already be created or the
     * !! throws.
     */
    private val messenger: BinaryMessenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * The handler answers synchronously, so the returned Answer already holds the value, the error
     * code or the notImplemented flag.
     */
    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()) = messenger.call("com.torneza/downloader", method, arguments)

    /**
     * The answer's value is the new task id. If an error was answered the value is null and the
     * cast to String throws.
     */
    private fun enqueue(contentId: String, url: String) = call("enqueue", mapOf(
        "url" to url, "name" to "Movie", "imageUrl" to "http://img", "seasonName" to null, "parentId" to "3",
        "contentId" to contentId, "fileName" to "720.mp4", "showNotification" to false, "srtKey" to "key"
    )).value as String

    /** Enqueues content 21 through the channel and lets its download run to the end. */
    private fun downloaded(): String {
        activity = launchMain().get()
        val taskId = enqueue("21", addContent("21", "720.mp4", video))
        testDriver().setAllConstraintsMet(UUID.fromString(taskId))
        return taskId
    }

    @Test
    fun enqueuedFileIsDownloadedAndListed() {
        activity = launchMain().get()
        val link = addContent("21", "720.mp4", video)
        // Paused before its work ran (as when offline), then enqueued again as Dart resumes it.
        val pausedId = enqueue("21", link)
        call("pause", mapOf("contentId" to "21"))
        val taskId = enqueue("21", link)
        // A pause of work that never ran, followed by a new enqueue, is expected to give a new
        // task rather than reuse the paused one.
        assertNotEquals(pausedId, taskId)
        testDriver().setAllConstraintsMet(UUID.fromString(taskId))

        // single() also checks that the paused task was replaced rather than kept beside the new
        // one.
        val task = (call("loadTasks").value as List<*>).single() as Map<*, *>
        assertEquals(taskId, task["taskId"])
        assertEquals(DownloadStatus.COMPLETE, task["status"])
        assertEquals(video.size.toLong(), task["totalByte"])
        val download = (call("loadDownloads").value as List<*>).single() as Map<*, *>
        // The content id was sent as the string "21" but comes back as the Int 21.
        assertEquals(21, download["contentId"])
        assertEquals(taskId, download["taskId"])
        // Raw queries run on the task and download tables as given. Only a video was enqueued, so
        // the subtitle query finds no row.
        assertEquals(1, (call("loadTasksWithRawQuery", mapOf("query" to "SELECT * FROM task WHERE status = 4")).value as List<*>).size)
        assertEquals(0, (call("loadDownloadsWithRawQuery", mapOf("query" to "SELECT * FROM download WHERE isSrt = 1")).value as List<*>).size)
        assertTrue(File(BitmapLoader().getCacheFolder(app), "720.mp4").readBytes().contentEquals(video))
    }

    @Test
    fun pauseStopsARunningDownload() {
        // Workers run on their own thread here, against a server that stalls halfway through.
        WorkManagerTestInitHelper.closeWorkDatabase()
        // PRESERVE_EXECUTORS keeps this single-thread executor instead of a synchronous one, so
        // the worker reads on its own thread while the test waits and pauses.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        // paused lets the server send the rest of the body. served is counted down in the
        // handler's finally block, so it marks the handler as done whether or not the write
        // succeeds.
        val paused = CountDownLatch(1)
        val served = CountDownLatch(1)
        // Port 0 lets the system choose a free port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            try {
                // The full length is declared, so the client expects 100,000 bytes while only
                // 50,000 arrive before the stall.
                exchange.sendResponseHeaders(200, video.size.toLong())
                exchange.responseBody.use {
                    it.write(video, 0, 50_000)
                    it.flush()
                    paused.await()
                    // The remaining 50,000 bytes go out in 50 chunks of 1,000, 5 ms apart, about
                    // 250 ms in all. That gives a cancelled worker time to write progress if it
                    // kept reading.
                    for (offset in 50_000 until video.size step 1_000) {
                        it.write(video, offset, 1_000)
                        Thread.sleep(5)
                    }
                }
            } finally {
                served.countDown()
            }
        }
        server.start()
        try {
            activity = launchMain().get()
            val taskId = UUID.fromString(enqueue("22", "http://127.0.0.1:${server.address.port}/720.mp4"))
            // enqueue now goes through the executor thread, so the work may not exist yet when the
            // driver is asked to release it.
            waitUntil { WorkManager.getInstance(app).getWorkInfoById(taskId).get() != null }
            testDriver().setAllConstraintsMet(taskId)
            // Once 50,000 bytes are recorded, the worker is blocked inside the transfer, waiting
            // for the stalled server.
            waitUntil { tasks.getTaskByContentId("22").currentByte >= 50_000 }

            assertEquals(null, call("pause", mapOf("contentId" to "22")).value)
            waitUntil { WorkManager.getInstance(app).getWorkInfoById(taskId).get()!!.state == WorkInfo.State.CANCELLED }
            // The server is released only after the work is cancelled, so any bytes read from here
            // on come after the pause.
            paused.countDown()
            // Pause records CANCELED at once; a worker that read on would overwrite it.
            served.await(10, TimeUnit.SECONDS)
            val task = tasks.getTaskByContentId("22")
            assertEquals(DownloadStatus.CANCELED, task.status)
            assertTrue(task.userPause)
            assertTrue(task.currentByte < video.size)
        } finally {
            // Counted down again here so the server thread is not left blocked if an assertion
            // fails before the earlier countdown.
            paused.countDown()
            server.stop(0)
        }
    }

    @Test
    fun removeDeletesRowsAndFile() {
        // downloaded() sets activity and leaves content 21 completely downloaded.
        downloaded()

        // remove answers success with null, and afterwards both lists are empty and the file is
        // gone.
        assertEquals(null, call("remove", mapOf("contentId" to "21")).value)
        assertEquals(emptyList<Any>(), call("loadTasks").value)
        assertEquals(emptyList<Any>(), call("loadDownloads").value)
        assertFalse(File(BitmapLoader().getCacheFolder(app), "720.mp4").exists())
    }

    @Test
    fun openStartsAViewerWithTheFileProviderUri() {
        downloaded()
        val viewer = ComponentName("com.example.player", "com.example.player.PlayerActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addDataType("video/*") })

        // open is expected to answer true and to start an activity, which the shadow then records.
        assertEquals(true, call("open", mapOf("contentId" to "21")).value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The URI is a content URI under the file provider's authority, with the downloads path
        // and the cached file name.
        assertEquals(Uri.parse("content://com.torneza.flutter_downloader.provider/downloads/720.mp4"), started.data)
    }

    @Test
    fun registeredCallbackIsCarriedByAutoDownloads() {
        activity = launchMain().get()
        // The handle is registered before the worker runs, and the task's work input is expected
        // to carry it.
        call("registerCallback", mapOf("callback_handle" to 77L))
        addContent("7", "720.mp4", video)
        addContent("7", "a.srt", "1\n".toByteArray())
        TestListenableWorkerBuilder<RetryDownloadWorker>(app)
            .setInputData(workDataOf("data_notification" to """{"Id":"7","ParentId":"3","Title":"Movie","ImageUrl":"http://img"}""", "push_id" to "p1"))
            .build().doWork()

        // The default of 0 would mean the handle was not carried.
        assertEquals(77L, inputOf(tasks.getTaskByContentId("7").taskId).getLong("callback_handle", 0))
    }

    @Test
    fun callsWithoutContentIdAnswerAnError() {
        activity = launchMain().get()

        // Each of these methods called without arguments is expected to answer the error code
        // "invalid_data ", trailing space included, and the comparison requires that space.
        for (method in listOf("enqueue", "pause", "remove", "open")) {
            assertEquals("invalid_data ", call(method).code)
        }
        // A method the handler does not know is expected to answer not implemented.
        assertTrue(call("unknown").notImplemented)
    }
}
