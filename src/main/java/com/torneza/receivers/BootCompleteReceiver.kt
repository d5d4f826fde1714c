/*
 * Only logs that the boot-completed broadcast arrived; nothing is scheduled or restored here.
 */
package com.torneza.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torneza.logMessage

class BootCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        logMessage("BOOT_COMPLETED Intent received")
    }
}
