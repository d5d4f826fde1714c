/*
 * Base class for the Robolectric tests. Before each test it clears the process singletons and
 * starts Firebase, a test WorkManager, a backend over a temporary folder and a Sentry client that
 * keeps its events in memory; after each test it tears them down. Helpers drive the main looper,
 * launch MainActivity, read preferences and work input and poll for asynchronous results.
 */
package com.torneza

import android.os.Looper
import androidx.work.Data
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.torneza.backend.BackendServer
import com.torneza.downloader.DownloadDbHelper
import io.sentry.Sentry
import io.sentry.SentryEvent
import java.io.File
import java.util.Collections
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host's part for each test: Robolectric runs no content providers, so Firebase starts
 * here as FirebaseInitProvider starts it and a test WorkManager stands for the OS scheduler. The
 * backend stand-in serves a fresh content folder and both URL settings point at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val folder = TemporaryFolder()

    val app: App get() = RuntimeEnvironment.getApplication() as App
    lateinit var content: File
    lateinit var backend: BackendServer
    /**
     * Synchronized because events may be captured on worker threads while the test thread reads
     * the list.
     */
    val sentryEvents: MutableList<SentryEvent> = Collections.synchronizedList(ArrayList())

    @Before
    fun startHost() {
        // Process-wide singletons outlive Robolectric's application between tests.
        for ((type, field) in listOf(SharedPreferencesManager::class.java to "instance", DownloadDbHelper::class.java to "sInstance")) {
            // Clearing the static field lets the next getInstance build a fresh object on this
            // test's application.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        content = folder.newFolder("content")
        backend = BackendServer(content)
        System.setProperty("torneza.tokenUrl", backend.tokenUrl())
        System.setProperty("torneza.downloadLinkUrl", backend.downloadLinkUrl())
        // As the Dart side does in the app; events are kept here instead of being sent.
        Sentry.init { options ->
            options.dsn = "http://key@127.0.0.1:9/1"
            // The dsn only has to be well formed; returning null from beforeSend drops each event
            // after it is recorded.
            options.setBeforeSend { event, _ -> sentryEvents.add(event); null }
        }
    }

    @After
    fun stopHost() {
        Sentry.close()
        // Closing the WorkManager test database and the download database lets the next test open
        // them again.
        WorkManagerTestInitHelper.closeWorkDatabase()
        DownloadDbHelper.getInstance(app).close()
        backend.stop()
        System.clearProperty("torneza.tokenUrl")
        System.clearProperty("torneza.downloadLinkUrl")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start and resume.
     */
    fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The file the Flutter shared_preferences plugin uses, so app code and tests read the same
     * keys.
     */
    fun preferences() = app.getSharedPreferences("FlutterSharedPreferences", 0)

    fun testDriver() = WorkManagerTestInitHelper.getTestDriver(app)!!

    /**
     * Input data of a work as stored in WorkManager's database, available while the work is still
     * enqueued.
     */
    fun inputOf(workId: String): Data = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(workId)!!.input

    /** Puts a file into content folder [contentId] of the backend and answers its link. */
    fun addContent(contentId: String, name: String, bytes: ByteArray): String {
        File(content, contentId).apply { mkdirs() }.resolve(name).writeBytes(bytes)
        return "${backend.baseUrl()}/files/$contentId/$name?pid=$contentId"
    }

    /**
     * Polls every 20 ms for up to 10 seconds and idles the main looper between checks so posted
     * callbacks and broadcasts run; otherwise fails with "timed out".
     */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }
}
