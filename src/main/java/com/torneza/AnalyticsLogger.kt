/*
 * Turns download, auto-download and push events into Firebase Analytics events, and error text
 * into Sentry messages. Each analytics method fetches the analytics instance from App's companion,
 * builds a bundle and logs one event. The download methods take a contentId and an isAuto flag
 * that picks one of two event names, one with the auto infix and one without. No state is kept
 * between calls, so callers such as TokenSender create a new instance for each call.
 */
package com.torneza

import androidx.core.os.bundleOf
import io.sentry.Sentry

class AnalyticsLogger {
    /**
     * Takes no input, so every call logs an identical event with the same fixed url entry.
     */
    fun logFirstErrorAutoDownload() {
        val firebaseAnalytics = App.getFirebaseAnalytics()
        val bundle = bundleOf(
            "url" to "",
        )
        firebaseAnalytics.logEvent("first_error_auto_download", bundle)
    }

    /**
     * TokenSender.fetchUrl calls this after a 200 or 201 response and before reading the body, so
     * the event is logged even if reading the body then fails.
     */
    fun logGetDataAutoDownload() {
        val firebaseAnalytics = App.getFirebaseAnalytics()
        val bundle = bundleOf(
            "url" to "",
        )
        firebaseAnalytics.logEvent("get_data_auto_download", bundle)
    }

    /**
     * Like the two methods above, the bundle never varies between calls.
     */
    fun logLatestErrorAutoDownload() {
        val firebaseAnalytics = App.getFirebaseAnalytics()
        val bundle = bundleOf(
            "url" to "",
        )
        firebaseAnalytics.logEvent("latest_error_auto_download", bundle)
    }

    /**
     * isAuto true logs completed_auto_download and false logs completed_download; both carry the
     * id under the contentId key.
     */
    fun logCompletedDownload(contentId: String, isAuto: Boolean) {
        if (isAuto) {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("completed_auto_download", bundle)
        } else {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("completed_download", bundle)
        }
    }

    /**
     * Same isAuto split as logCompletedDownload, giving delete_auto_download or delete_download.
     */
    fun logDeleteDownload(contentId: String, isAuto: Boolean) {
        if (isAuto) {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("delete_auto_download", bundle)
        } else {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("delete_download", bundle)
        }
    }

    /**
     * isAuto picks failed_auto_download or failed_download; the contentId goes into the bundle
     * unchanged.
     */
    fun logFailedDownload(contentId: String, isAuto: Boolean) {
        if (isAuto) {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("failed_auto_download", bundle)
        } else {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("failed_download", bundle)
        }
    }

    /**
     * Same pattern, giving pause_auto_download or pause_download.
     */
    fun logPauseDownload(contentId: String, isAuto: Boolean) {
        if (isAuto) {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("pause_auto_download", bundle)
        } else {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("pause_download", bundle)
        }
    }

    /**
     * This is the only event with two parameters; both strings go into the bundle as given.
     */
    fun logReceivedPush(pushId: String, contentId: String) {
        val firebaseAnalytics = App.getFirebaseAnalytics()
        val bundle = bundleOf(
            "pushId" to pushId,
            "contentId" to contentId,
        )
        firebaseAnalytics.logEvent("received_push", bundle)
    }

    /**
     * isAuto picks resume_auto_download or resume_download.
     */
    fun logResumeDownload(contentId: String, isAuto: Boolean) {
        if (isAuto) {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("resume_auto_download", bundle)
        } else {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("resume_download", bundle)
        }
    }

    /**
     * isAuto picks retry_auto_download or retry_download.
     */
    fun logRetryDownload(contentId: String, isAuto: Boolean) {
        if (isAuto) {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("retry_auto_download", bundle)
        } else {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("retry_download", bundle)
        }
    }

    /**
     * isAuto picks start_auto_download or start_download.
     */
    fun logStartDownload(contentId: String, isAuto: Boolean) {
        if (isAuto) {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("start_auto_download", bundle)
        } else {
            val firebaseAnalytics = App.getFirebaseAnalytics()
            val bundle = bundleOf(
                "contentId" to contentId,
            )
            firebaseAnalytics.logEvent("start_download", bundle)
        }
    }

    /**
     * Errors go to Sentry rather than to Firebase Analytics. This is the same call MainActivity uses
     * for "sendLog".
     */
    fun logError(error: String) {
        // TokenSender sends HTTP error bodies and exception strings through here.
        Sentry.captureMessage(error)
    }
}
