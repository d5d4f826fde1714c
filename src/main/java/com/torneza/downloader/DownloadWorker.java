/*
 * Runs one download as WorkManager work. It reads the url, content id, target folder and flags
 * from the input data, requests the file over HTTP and streams it into the file, resuming after
 * the bytes already on disk when asked. Progress goes to TaskDao under the content id and into a
 * notification only when the whole percentage changes. A completed download, a stop and an
 * IOException each end with their own final status row and result; completion and failure also log
 * an analytics event.
 */
package com.torneza.downloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.torneza.AnalyticsLogger;
import com.torneza.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one file queued by DownloadStarter into its save folder and records progress, file info
 * and the final status through TaskDao, keyed by content id.
 */
public class DownloadWorker extends Worker {

    /**
     * Used both as the channel id and for every NotificationCompat.Builder here, so all download
     * notifications share one channel.
     */
    private static final String CHANNEL_ID = "TorneZa downloads";
    // HttpURLConnection has no constant for it.
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        // The url must be present: the file name fallback and the auto check below both call
        // methods on it.
        String url = data.getString("url");
        String contentId = data.getString("content_id");
        String fileName = data.getString("file_name");
        if (fileName == null) {
            // Same fallback as DownloadStarter.resumeDownload: the last url segment.
            fileName = url.substring(url.lastIndexOf("/") + 1);
        }
        // saved_file holds the folder; the file name is resolved inside it.
        File file = new File(data.getString("saved_file"), fileName);
        boolean showNotification = data.getBoolean("show_notification", false);
        // DownloadStarter counts a download as automatic when its url carries the push id.
        boolean isAuto = url.contains("PushId");
        TaskDao taskDao = new TaskDao(DownloadDbHelper.getInstance(getApplicationContext()));

        // A resume asks only for the bytes after those already on disk.
        long currentByte = data.getBoolean("is_resume", false) && file.exists() ? file.length() : 0;
        // Stays 0 when the request fails before a content length is read, so the failure row then
        // records progress 0.
        long totalByte = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (currentByte > 0) {
                connection.setRequestProperty("Range", "bytes=" + currentByte + "-");
            }
            // Sends the request; an unreachable host or a refused connection surfaces here as
            // IOException and goes to the failure path.
            int responseCode = connection.getResponseCode();
            if (responseCode == HTTP_RANGE_NOT_SATISFIABLE && currentByte > 0) {
                // Nothing is left after the bytes on disk: the file is already whole.
                return complete(taskDao, contentId, fileName, currentByte, isAuto, showNotification);
            }
            // Any other code, e.g. 404 or 500, becomes an IOException, so it takes the same
            // failure path as a network error.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + responseCode + " for " + url);
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The server sent the whole file, so it is written again from the start.
                currentByte = 0;
            }
            long length = connection.getContentLengthLong();
            // With a Range request the body length is only the remainder: 1000 bytes on disk and a
            // 206 of 4000 bytes give totalByte 5000. An unknown length (-1) leaves totalByte 0, so
            // progress stays 0 until completion.
            totalByte = length < 0 ? 0 : currentByte + length;
            // Records this work's id, the file name and the server's content type under the
            // content id before any bytes are written.
            taskDao.updateFileInfo(getId().toString(), fileName, connection.getContentType(), contentId);

            // -1 matches no real percentage, so the first chunk always writes a RUNNING row and a
            // notification.
            int progress = -1;
            // Appends only when resuming with a 206; after a 200, currentByte is 0 and the file is
            // truncated.
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file, currentByte > 0)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Becomes true once the work is cancelled, e.g. through cancelWorkById in the
                    // plugin's pause or remove.
                    if (isStopped()) {
                        taskDao.updateProgress(contentId, DownloadStatus.CANCELED, progress(currentByte, totalByte), currentByte, totalByte, DownloadFlags.MODE_SECOND);
                        return Result.failure();
                    }
                    output.write(buffer, 0, count);
                    currentByte += count;
                    // The row and the notification change only when the percentage does.
                    if (progress(currentByte, totalByte) != progress) {
                        progress = progress(currentByte, totalByte);
                        taskDao.updateProgress(contentId, DownloadStatus.RUNNING, progress, currentByte, totalByte, DownloadFlags.MODE_FIRST);
                        notify(showNotification, contentId, fileName, "Downloading", progress, true);
                    }
                }
            }
            // Passes the bytes now in the file, which complete also records as the total.
            return complete(taskDao, contentId, fileName, currentByte, isAuto, showNotification);
        } catch (IOException e) {
            e.printStackTrace();
            // currentByte is what was written before the error, so the row keeps the partial
            // count.
            taskDao.updateProgress(contentId, DownloadStatus.FAILED, progress(currentByte, totalByte), currentByte, totalByte, DownloadFlags.MODE_SECOND);
            new AnalyticsLogger().logFailedDownload(contentId, isAuto);
            notify(showNotification, contentId, fileName, "Download failed", 0, false);
            return Result.failure();
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for 416 and for a stop.
                connection.disconnect();
            }
        }
    }

    /**
     * Writes COMPLETE at 100 with currentByte and totalByte both set to the given count, logs the
     * completion and replaces the notification with a dismissable one.
     */
    private Result complete(TaskDao taskDao, String contentId, String fileName, long totalByte, boolean isAuto, boolean showNotification) {
        taskDao.updateProgress(contentId, DownloadStatus.COMPLETE, 100, totalByte, totalByte, DownloadFlags.MODE_NONE);
        new AnalyticsLogger().logCompletedDownload(contentId, isAuto);
        notify(showNotification, contentId, fileName, "Download complete", 100, false);
        return Result.success();
    }

    /**
     * Integer percentage rounded down, computed in long so large files cannot overflow: 2500 of
     * 5000 bytes gives 50. A total of 0 gives 0.
     */
    private static int progress(long currentByte, long totalByte) {
        return totalByte > 0 ? (int) (currentByte * 100 / totalByte) : 0;
    }

    /**
     * One notification per content id, replaced as the download goes on. It shows a progress bar
     * while running and stays dismissable once the download has ended.
     */
    private void notify(boolean showNotification, String contentId, String fileName, String text, int progress, boolean running) {
        if (!showNotification) {
            return;
        }
        Context context = getApplicationContext();
        // Channels exist only from Android O; creating the same id again on each call keeps the
        // existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            NotificationManagerCompat.from(context).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(fileName);
        builder.setContentText(text);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setOngoing(running);
        builder.setAutoCancel(!running);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        if (running) {
            builder.setProgress(100, progress, false);
        }
        // The content id's hash is the notification id, so each update and the final message
        // replace the one notification of that content.
        NotificationManagerCompat.from(context).notify(contentId.hashCode(), builder.build());
    }
}
