package com.torneza.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torneza.validateMessage

class BootCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only reports that the boot broadcast arrived; nothing is scheduled or restored here.
        validateMessage("BOOT_COMPLETED Intent received")
    }
}
