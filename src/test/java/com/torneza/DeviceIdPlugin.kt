/*
 * Seeds Settings.Secure's ANDROID_ID with a fixed value that tests compare App.getDeviceId
 * against.
 */
package com.torneza

import android.provider.Settings
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/** Gives Robolectric's device the ANDROID_ID a phone has, before App.onCreate reads it. */
class DeviceIdPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, DEVICE_ID)
    }

    companion object {
        /**
         * Backend token lookups use it as the device key.
         */
        const val DEVICE_ID = "robolectric-device"
    }
}
