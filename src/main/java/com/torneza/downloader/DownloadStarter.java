/*
 * Turns download requests into WorkManager one-time jobs for DownloadWorker and keeps the task and
 * download tables pointing at each job's id. queueDownload picks a cache folder and key.
 * startNewDownload then either enqueues a first job and inserts both rows, or hands an existing
 * task to dispatchDownload. dispatchDownload branches on the stored status: COMPLETE goes to
 * resumeDownload, UNDEFINED gets a fresh job, and CANCELED or FAILED go to retryFailedDownload.
 * Every job shares the same constraints, tag, backoff and input keys, and the id written to the
 * tables is the UUID of the request built just before.
 */
package com.torneza.downloader;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.torneza.AnalyticsLogger;
import com.torneza.BitmapLoader;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DownloadStarter {

    /**
     * A job runs only once a network is connected and device storage is not low; until then it
     * stays queued.
     */
    OneTimeWorkRequest.Builder newDownloadRequest() {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DownloadWorker.class);
        Constraints.Builder constraints = new Constraints.Builder();
        constraints.setRequiresStorageNotLow(true);
        constraints.setRequiredNetworkType(NetworkType.CONNECTED);
        return builder.setConstraints(constraints.build());
    }

    /**
     * Reads the task again by content id and branches on its status; any status not listed leaves
     * everything untouched.
     */
    private void dispatchDownload(Context context, TaskDao taskDao, DownloadDao downloadDao, String itemId, long callbackHandle) {
        DownloadTask task = taskDao.getTaskByContentId(itemId);
        if (task.status == DownloadStatus.COMPLETE) {
            resumeDownload(context, taskDao, downloadDao, itemId, callbackHandle);
        } else if (task.status == DownloadStatus.UNDEFINED) {
            // UNDEFINED status: a first run with is_resume false, with its priority raised to
            // MODE_FIRST.
            WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> request = newDownloadRequest();
            request = request.addTag("flutter_download_task");
            // Exponential backoff starting at 10 seconds applies when the worker asks to be
            // retried.
            request = request.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS);
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putString("url", task.url);
            dataBuilder.putString("content_id", itemId);
            dataBuilder.putString("saved_file", task.savedDir);
            dataBuilder.putString("file_name", task.fileName);
            dataBuilder.putString("headers", task.headers);
            dataBuilder.putBoolean("show_notification", task.showNotification);
            dataBuilder.putBoolean("open_file_from_notification", false);
            dataBuilder.putBoolean("is_resume", false);
            dataBuilder.putLong("callback_handle", callbackHandle);
            dataBuilder.putBoolean("debug", false);
            dataBuilder.putBoolean("save_in_public_storage", false);
            request = request.setInputData(dataBuilder.build());
            WorkRequest enqueuedRequest = request.build();

            // The UUID exists as soon as build() returns, so both tables can be updated before the
            // job is queued.
            String newTaskId = enqueuedRequest.getId().toString();
            // update taskId in database
            taskDao.updatePriority(itemId, DownloadFlags.MODE_FIRST);
            taskDao.updateTaskIdentity(newTaskId, itemId);
            downloadDao.updateTaskId(itemId, newTaskId);

            // Enqueued last, after both rows already carry the new id.
            WorkManager.getInstance(context).enqueue(enqueuedRequest);

        } else if (task.status == DownloadStatus.CANCELED || task.status == DownloadStatus.FAILED) {
            retryFailedDownload(context, taskDao, downloadDao, itemId, callbackHandle);
        }
    }

    /**
     * Resume the download task with corresponding [itemId] if the download is in a state which allowed for
     * resuming the task.
     *
     * @param itemId the unique string used to determine the task which need to be resumed.
     */
    private void resumeDownload(
            Context context,
            TaskDao taskDao,
            DownloadDao downloadDao,
            String itemId,
            long callbackHandle
    ) {
        DownloadTask task = taskDao.getTaskByContentId(itemId);
        if (task == null) {
            return;
        }

        // A task is resumed here only when its status is COMPLETE and its file is still on disk.
        if (task.status == DownloadStatus.COMPLETE) {
            String filename = task.fileName;
            // With no stored name, the last path segment of the url is used: a url ending in
            // "/videos/ep1.mp4" gives "ep1.mp4". A url with no slash is used whole, since
            // lastIndexOf returns -1. This name drives only the exists check; the input data still
            // sends task.fileName.
            if (filename == null) {
                filename = task.url.substring(task.url.lastIndexOf("/") + 1, task.url.length());
            }
            String savePath = task.savedDir + File.separator + filename;
            File partialFile = new File(savePath);

            if (partialFile.exists()) {
                WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> request = newDownloadRequest();
                request = request.addTag("flutter_download_task");
                request = request.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS);
                Data.Builder dataBuilder = new Data.Builder();
                dataBuilder.putString("url", task.url);
                dataBuilder.putString("content_id", itemId);
                dataBuilder.putString("saved_file", task.savedDir);
                dataBuilder.putString("file_name", task.fileName);
                dataBuilder.putString("headers", task.headers);
                dataBuilder.putBoolean("show_notification", task.showNotification);
                dataBuilder.putBoolean("open_file_from_notification", false);
                // is_resume true marks this job as continuing the existing file.
                dataBuilder.putBoolean("is_resume", true);
                dataBuilder.putLong("callback_handle", callbackHandle);
                dataBuilder.putBoolean("debug", false);
                dataBuilder.putBoolean("save_in_public_storage", false);

                request = request.setInputData(dataBuilder.build());
                WorkRequest enqueuedRequest = request.build();

                String newTaskId = enqueuedRequest.getId().toString();
                // update database
                taskDao.updateState(newTaskId, DownloadStatus.RUNNING, task.progress, task.currentByte, task.totalByte, false, itemId);
                downloadDao.updateTaskId(itemId, newTaskId);

                WorkManager.getInstance(context).enqueue(enqueuedRequest);
            } else {
                // File missing: only the pause flags are cleared and no job is queued.
                taskDao.updatePauseFlags(itemId, false, false);
            }
        } else {
            // For a non-COMPLETE status, dispatchDownload takes over. It never calls back here for
            // such a status, so the two methods do not loop.
            dispatchDownload(context, taskDao, downloadDao, itemId, callbackHandle);
        }
    }

    /**
     * Retry to download of the task with corresponding [itemId] if the download is in a state which allowed for
     * retrying the task.
     *
     * @param itemId the unique string used to determine the task which need to be retried.
     */
    private void retryFailedDownload(
            Context context,
            TaskDao taskDao,
            DownloadDao downloadDao,
            String itemId,
            long callbackHandle
    ) {
        DownloadTask task = taskDao.getTaskByContentId(itemId);
        if (task == null) {
            return;
        }

        // The status is checked again because the task has just been re-read.
        if (task.status == DownloadStatus.CANCELED || task.status == DownloadStatus.FAILED) {
            WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> request = newDownloadRequest();
            request = request.addTag("flutter_download_task");
            request = request.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS);
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putString("url", task.url);
            dataBuilder.putString("content_id", itemId);
            dataBuilder.putString("saved_file", task.savedDir);

            dataBuilder.putString("file_name", task.fileName);
            dataBuilder.putString("headers", task.headers);

            dataBuilder.putBoolean("show_notification", task.showNotification);
            dataBuilder.putBoolean("open_file_from_notification", false);
            dataBuilder.putBoolean("is_resume", false);
            dataBuilder.putLong("callback_handle", callbackHandle);
            dataBuilder.putBoolean("debug", false);
            dataBuilder.putBoolean("save_in_public_storage", false);

            request = request.setInputData(dataBuilder.build());
            WorkRequest enqueuedRequest = request.build();

            // The retry is recorded as ENQUEUED with the old progress counters kept, and it sends
            // is_resume false, unlike resumeDownload.
            String newTaskId = enqueuedRequest.getId().toString();
                // DB UPDATE

                taskDao.updateState(newTaskId, DownloadStatus.ENQUEUED, task.progress, task.currentByte, task.totalByte, false, itemId);
                downloadDao.updateTaskId(itemId, newTaskId);

            WorkManager.getInstance(context).enqueue(enqueuedRequest);
        }
    }

    private void startNewDownload(
            Context context,
            TaskDao taskDao,
            DownloadDao downloadDao,
            long callbackHandle,
            String url,
            String name,
            String seasonName,
            String contentId,
            String parentId,
            String imageUrl,
            String fileName,
            boolean showNotification,
            String savedFileLocation,
            String key,
            String srtKey) {

        // Builds its own DAOs over the DownloadDbHelper singleton, and all later reads and writes
        // here go through them.
        DownloadDbHelper databaseHelper = DownloadDbHelper.getInstance(context);
        TaskDao taskDaoo = new TaskDao(databaseHelper);
        DownloadDao downloadDaoo = new DownloadDao(databaseHelper);
        // Subtitle urls are deduplicated by url. If any task already has this exact url, the call
        // returns and nothing is queued or written.
        if(url.contains(".srt")){
            DownloadTask task = taskDaoo.getTaskByUrl(url);
            if(task != null){
                System.out.println("Exists data from database");
                return;
            }
        }
        DownloadTask task = taskDaoo.getTaskByContentId(contentId);

        // A known content id is dispatched only when its status compares greater than PAUSED;
        // otherwise the call ends with no change.
        if (task != null) {
            if (task.status > DownloadStatus.PAUSED) {
                // dispatch download
                dispatchDownload(context, taskDaoo, downloadDaoo, contentId, callbackHandle);
                return;
            }
        } else {

            // Unknown content id: a first-time job with empty headers.
            WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> request = newDownloadRequest();
            request = request.addTag("flutter_download_task");
            request = request.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS);
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putString("url", url);
            dataBuilder.putString("content_id", contentId);
            dataBuilder.putString("saved_file", savedFileLocation);
            dataBuilder.putString("file_name", fileName);
            dataBuilder.putString("headers", "");
            dataBuilder.putBoolean("show_notification", showNotification);
            dataBuilder.putBoolean("open_file_from_notification", false);
            dataBuilder.putBoolean("is_resume", false);
            dataBuilder.putLong("callback_handle", callbackHandle);
            dataBuilder.putBoolean("debug", false);
            dataBuilder.putBoolean("save_in_public_storage", false);
            request = request.setInputData(dataBuilder.build());
            WorkRequest enqueuedRequest = request.build();

            // Unlike dispatchDownload, this path queues the job before the rows exist.
            // Integer.parseInt on contentId or parentId below throws NumberFormatException for
            // non-numeric input after the job is already queued.
            WorkManager.getInstance(context).enqueue(enqueuedRequest);
            String taskId = enqueuedRequest.getId().toString();
            // A url containing "PushId" logs a download start to analytics.
            if(url.contains("PushId")) {
                AnalyticsLogger analytics= new AnalyticsLogger();
                analytics.logStartDownload(contentId,true);
                if(taskId.equals("null")) {
                    new AnalyticsLogger().logError("Cant start download url is "+url);
                }
            }

            // DB INSERT
            taskDaoo.insertTask(taskId, url, DownloadStatus.ENQUEUED, 0, 0, 0, fileName, savedFileLocation, "", showNotification, false, false, DownloadFlags.MODE_SECOND, Integer.parseInt(contentId),null);
            // New rows get status ENQUEUED, isMovie false and seen false. The save folder is used as
            // both path and srt_path, and isSrt is true when the url contains ".srt".
            downloadDaoo.insert(Integer.parseInt(contentId),name,url,imageUrl, false,savedFileLocation,savedFileLocation, 0,Integer.parseInt(parentId),null,null,false,DownloadStatus.ENQUEUED,taskId,0,0,0,url.contains(".srt"),key,srtKey,fileName,seasonName,0);
        }
    }

    /**
     * Unboxing makes a null callbackHandle or showNotification throw NullPointerException. Files
     * go to the BitmapLoader cache folder, and every call draws a new 5-character key.
     */
    public void queueDownload(Context context,
                                     TaskDao taskDao,
                                     DownloadDao downloadDao,
                                     Long callbackHandle,
                                     String name,
                                     String imageUrl,
                                     String seasonName,
                                     String parentId,
                                     String contentId,
                                     String url,
                                     String fileName,
                                     Boolean showNotification,String srtKey) {

        String savedDir = new BitmapLoader().getCacheFolder(context);
        String key = new BitmapLoader().randomString(5);
        // The drawn key becomes the row's keyDownload value, and srtKey is passed on unchanged.
        startNewDownload(context, taskDao, downloadDao, callbackHandle, url,name,seasonName,contentId,parentId,imageUrl, fileName, showNotification, savedDir,key,srtKey);
    }

}
