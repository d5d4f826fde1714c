/*
 * Integer codes for a download's state, written to the task table by DownloadWorker and
 * FlutterDownloaderPlugin and handed to Dart unchanged in the task maps.
 */
package com.torneza.downloader;

/**
 * Status values stored in the task table. startNewDownload dispatches an existing task only when
 * its status is above PAUSED.
 */
public class DownloadStatus {

    public static final int UNDEFINED = 0;
    public static final int ENQUEUED = 1;
    public static final int RUNNING = 2;
    public static final int PAUSED = 3;
    public static final int COMPLETE = 4;
    public static final int FAILED = 5;
    public static final int CANCELED = 6;
}
