package com.torneza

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
        val messenger = activity.flutterEngine!!.h().j()
        assertFalse(messenger.call("com.torneza/sentry", "unknown").notImplemented)
        assertEquals(emptyList<Any>(), messenger.call("com.torneza/downloader", "loadTasks").value)
    }
}
