/*
 * Holds one task row as TaskDao loads it, for FlutterDownloaderPlugin to act on and to copy field
 * by field into the maps it sends to Dart.
 */
package com.torneza.downloader;

/**
 * One row of the "task" table. Fields are package-private and are read directly by code in this
 * package.
 */
public class DownloadTask {

    int id;
    /**
     * String form of the WorkManager work id; pause and remove parse it with UUID.fromString to
     * cancel that work.
     */
    String taskId;
    int status;
    /**
     * Whole percentage from 0 to 100, as DownloadWorker computes it from currentByte and
     * totalByte; it stays 0 while the total is unknown.
     */
    int progress;
    long currentByte;
    /**
     * 0 when the server sent no content length.
     */
    long totalByte;
    String url;
    /**
     * May be null; the plugin then uses the text after the url's last slash, as the worker does.
     */
    String fileName;
    /**
     * Folder the file is written to; it is joined with the file name to open or delete the file.
     */
    String savedDir;
    String headers;
    String mimeType;
    boolean resumable;
    boolean showNotification;
    boolean openFileFromNotification;
    long timeCreated;
    boolean saveInPublicStorage;
    long timeUpdated;
    int priority;
    /**
     * Kept as an int, while the worker and the DAOs key rows by its string form, so the plugin
     * converts it with String.valueOf.
     */
    int contentId;
    boolean forcePause;
    /**
     * Set by the plugin's pause call.
     */
    boolean userPause;
    String streamUrl;

    /**
     * Parameter order is the one readTask passes.
     */
    public DownloadTask(
            int id,
            String taskId,
            int status,
            int progress,
            long currentByte,
            long totalByte,
            String url,
            String fileName,
            String savedDir,
            String headers,
            String mimeType,
            boolean resumable,
            boolean showNotification,
            boolean openFileFromNotification,
            long timeCreated,
            boolean saveInPublicStorage,
            long timeUpdated,
            int priority,
            int contentId,
            boolean forcePause,
            boolean userPause,
            String streamUrl
    ) {
        this.id = id;
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
        this.currentByte = currentByte;
        this.totalByte = totalByte;
        this.url = url;
        this.fileName = fileName;
        this.savedDir = savedDir;
        this.headers = headers;
        this.mimeType = mimeType;
        this.resumable = resumable;
        this.showNotification = showNotification;
        this.openFileFromNotification = openFileFromNotification;
        this.timeCreated = timeCreated;
        this.saveInPublicStorage = saveInPublicStorage;
        this.timeUpdated = timeUpdated;
        this.priority = priority;
        this.contentId = contentId;
        this.forcePause = forcePause;
        this.userPause = userPause;
        this.streamUrl = streamUrl;
    }
}
