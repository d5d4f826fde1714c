/*
 * Schedules and cancels one hourly background job that retries a push-triggered download through
 * RetryDownloadWorker. Both methods use the same unique work name, so cancelDownload stops
 * whatever enqueueDownload last queued.
 */
package com.torneza.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class DownloadScheduler {

    /**
     * Resolves to the class's simple name, which enqueue and cancel share.
     */
    private val workName = DownloadScheduler::class.java.simpleName

    fun cancelDownload(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(this.workName)
    }


    /**
     * REPLACE means a new push replaces any pending job, so only the latest payload is retried;
     * runs happen hourly and only while a network is connected.
     */
    fun enqueueDownload(
        context: Context, pushData: String, pushId: String, isSendLog: Boolean
    ) {
        // RetryDownloadWorker reads push_id and data_notification from its input data by these
        // same keys.
        val data = Data.Builder()
            .putString("push_id", pushId)
            .putBoolean("send_log", isSendLog)
            .putString("data_notification", pushData)
            .build()

        // define constraints
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // define periodic work request
        val myWork = PeriodicWorkRequest.Builder(RetryDownloadWorker::class.java, 1, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setInputData(data)
            .build()

        // add work to the queue
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            this.workName, ExistingPeriodicWorkPolicy.REPLACE, myWork
        )

    }
}
