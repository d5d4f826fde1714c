/*
 * Answers the Dart side's downloader method channel. Each call name is routed to a handler that
 * reads its arguments, works on the task and download tables through TaskDao and DownloadDao,
 * starts or cancels WorkManager work and replies through the Result. Both DAOs share the
 * DownloadDbHelper singleton fetched in the constructor. Rows leave as lists of plain maps, and
 * calls about one content look its task up first through findTask, which answers the error itself.
 */
package com.torneza.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.WorkManager;

import com.torneza.AnalyticsLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The downloader's method channel for Dart. Every call is answered through DownloadStarter, the
 * DAOs on DownloadDbHelper and FileOpener.
 */
public class FlutterDownloaderPlugin {

    /**
     * Must match the channel name the Dart side opens; the start test calls loadTasks on it.
     */
    private static final String CHANNEL = "com.torneza/downloader";

    private final Context context;
    /**
     * Used only by open, to start the viewer activity.
     */
    private final Activity activity;
    private final TaskDao taskDao;
    private final DownloadDao downloadDao;

    public FlutterDownloaderPlugin(Context context, Activity activity, DartExecutor executor) {
        this.context = context;
        this.activity = activity;
        DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
        taskDao = new TaskDao(dbHelper);
        downloadDao = new DownloadDao(dbHelper);
        // The channel answers as soon as the plugin is built; a later handler set on the same name
        // and messenger would replace this one.
        new MethodChannel(executor.getBinaryMessenger(), CHANNEL).setMethodCallHandler(this::onMethodCall);
    }

    /**
     * The same preferences RetryDownloadWorker reads the callback id from.
     */
    private SharedPreferences preferences() {
        return context.getSharedPreferences("namaashot.downloader.pref", Context.MODE_PRIVATE);
    }

    /**
     * Every branch answers once, either with a value, with an error or with notImplemented for
     * unknown names.
     */
    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "registerCallback":
                // Read as Number because the standard codec delivers a Dart int as Integer or Long
                // depending on its size.
                Number callbackHandle = call.argument("callback_handle");
                preferences().edit().putLong("callback", callbackHandle.longValue()).apply();
                result.success(null);
                break;
            case "enqueue":
                enqueue(call, result);
                break;
            case "loadTasks":
                result.success(taskMaps(taskDao.getAllTasks()));
                break;
            case "loadTasksWithRawQuery":
                // The query text from Dart goes to TaskDao as it is; the download variant below
                // does the same with DownloadDao.
                result.success(taskMaps(taskDao.queryTasks(call.argument("query"))));
                break;
            case "loadDownloads":
                result.success(itemMaps(downloadDao.getAll()));
                break;
            case "loadDownloadsWithRawQuery":
                result.success(itemMaps(downloadDao.rawQuery(call.argument("query"))));
                break;
            case "pause":
                pause(call, result);
                break;
            case "remove":
                remove(call, result);
                break;
            case "open":
                open(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * An existing content is dispatched by its status inside queueDownload, so enqueueing it again
     * retries a failed or cancelled download. Answers the task id now stored for the content.
     */
    private void enqueue(MethodCall call, MethodChannel.Result result) {
        // A missing contentId is answered with an error before anything is queued; the other
        // arguments may be null and are passed through.
        String contentId = call.argument("contentId");
        if (contentId == null) {
            result.error("invalid_data ", "contentId is null!", null);
            return;
        }
        // The callback handle is 0 when registerCallback never ran.
        new DownloadStarter().queueDownload(context, taskDao, downloadDao,
                preferences().getLong("callback", 0L),
                call.argument("name"), call.argument("imageUrl"), call.argument("seasonName"), call.argument("parentId"),
                contentId, call.argument("url"), call.argument("fileName"), call.argument("showNotification"), call.argument("srtKey"));
        // Read back after queueing, so the answer is whatever task id the table now holds, or null
        // when no row exists for the content.
        DownloadTask task = taskDao.getTaskByContentId(contentId);
        result.success(task == null ? null : task.taskId);
    }

    private void pause(MethodCall call, MethodChannel.Result result) {
        DownloadTask task = findTask(call, result);
        if (task == null) {
            return;
        }
        // taskId must be the string form of the work's UUID; a running worker sees the
        // cancellation through isStopped.
        WorkManager.getInstance(context).cancelWorkById(UUID.fromString(task.taskId));
        // Recorded as the worker records a stop, so work that never ran can be enqueued again.
        taskDao.updateProgress(String.valueOf(task.contentId), DownloadStatus.CANCELED, task.progress, task.currentByte, task.totalByte, DownloadFlags.MODE_SECOND);
        taskDao.updateUserPause(String.valueOf(task.contentId), true);
        new AnalyticsLogger().logPauseDownload(String.valueOf(task.contentId), isAuto(task));
        result.success(null);
    }

    private void remove(MethodCall call, MethodChannel.Result result) {
        DownloadTask task = findTask(call, result);
        if (task == null) {
            return;
        }
        String contentId = String.valueOf(task.contentId);
        // The work is cancelled before its rows and file are deleted.
        WorkManager.getInstance(context).cancelWorkById(UUID.fromString(task.taskId));
        taskDao.deleteByContentId(contentId);
        downloadDao.deleteByContentId(contentId);
        // Uses the same name fallback as the worker, so the path matches the file the worker
        // wrote.
        new File(task.savedDir, fileName(task)).delete();
        new AnalyticsLogger().logDeleteDownload(contentId, isAuto(task));
        result.success(null);
    }

    /**
     * Answers true when an app was found to show the file and was started.
     */
    private void open(MethodCall call, MethodChannel.Result result) {
        DownloadTask task = findTask(call, result);
        if (task == null) {
            return;
        }
        // Built from the stored folder and file name, which must match where the worker wrote the
        // file.
        String filePath = task.savedDir + File.separator + fileName(task);
        // A null intent starts nothing and answers false.
        Intent intent = FileOpener.getOpenFileIntent(context, filePath, task.mimeType);
        if (intent != null) {
            activity.startActivity(intent);
        }
        result.success(intent != null);
    }

    /**
     * The task of the call's contentId, or null after answering an error when the argument is
     * missing or no task has it.
     */
    private DownloadTask findTask(MethodCall call, MethodChannel.Result result) {
        String contentId = call.argument("contentId");
        if (contentId == null) {
            result.error("invalid_data ", "contentId is null!", null);
            return null;
        }
        DownloadTask task = taskDao.getTaskByContentId(contentId);
        if (task == null) {
            // The null is still returned, so callers only check for null and must not answer
            // again.
            result.error("invalid_data ", "No task for contentId " + contentId, null);
        }
        return task;
    }

    /**
     * Same rule as DownloadStarter: urls of auto downloads carry the push id.
     */
    private static boolean isAuto(DownloadTask task) {
        return task.url.contains("PushId");
    }

    /**
     * Same fallback as DownloadWorker: the last url segment when no file name was stored.
     */
    private static String fileName(DownloadTask task) {
        return task.fileName != null ? task.fileName : task.url.substring(task.url.lastIndexOf("/") + 1);
    }

    /**
     * One map per task with keys named after the DownloadTask fields; HashMap, String, Integer,
     * Long and Boolean are all types the standard codec sends to Dart.
     */
    private static List<Map<String, Object>> taskMaps(List<DownloadTask> tasks) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DownloadTask task : tasks) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", task.id);
            map.put("taskId", task.taskId);
            map.put("status", task.status);
            map.put("progress", task.progress);
            map.put("currentByte", task.currentByte);
            map.put("totalByte", task.totalByte);
            map.put("url", task.url);
            map.put("fileName", task.fileName);
            map.put("savedDir", task.savedDir);
            map.put("headers", task.headers);
            map.put("mimeType", task.mimeType);
            map.put("resumable", task.resumable);
            map.put("showNotification", task.showNotification);
            map.put("openFileFromNotification", task.openFileFromNotification);
            map.put("timeCreated", task.timeCreated);
            map.put("saveInPublicStorage", task.saveInPublicStorage);
            map.put("timeUpdated", task.timeUpdated);
            map.put("priority", task.priority);
            map.put("contentId", task.contentId);
            map.put("forcePause", task.forcePause);
            map.put("userPause", task.userPause);
            map.put("streamUrl", task.streamUrl);
            maps.add(map);
        }
        return maps;
    }

    /**
     * Same conversion for download rows, one key per DownloadItem field read here.
     */
    private static List<Map<String, Object>> itemMaps(List<DownloadItem> items) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DownloadItem item : items) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", item.id);
            map.put("contentId", item.contentId);
            map.put("title", item.title);
            map.put("url", item.url);
            map.put("imageUrl", item.imageUrl);
            map.put("isMovie", item.isMovie);
            map.put("path", item.path);
            map.put("srtPath", item.srtPath);
            map.put("order", item.order);
            map.put("parentId", item.parentId);
            map.put("downloadDate", item.downloadDate);
            map.put("seenDate", item.seenDate);
            map.put("seen", item.seen);
            map.put("status", item.status);
            map.put("taskId", item.taskId);
            map.put("progress", item.progress);
            map.put("currentByte", item.currentByte);
            map.put("totalByte", item.totalByte);
            map.put("isSrt", item.isSrt);
            map.put("keyDownload", item.keyDownload);
            map.put("srtKey", item.srtKey);
            map.put("fileName", item.fileName);
            map.put("seasonTitle", item.seasonTitle);
            map.put("priorityStatus", item.priorityStatus);
            maps.add(map);
        }
        return maps;
    }
}
