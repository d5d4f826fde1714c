/*
 * Holds one row of the download table as DownloadDao.cursorToItem builds it. There is one
 * package-visible, mutable field per column and no logic beyond copying the values and printing
 * them.
 */
package com.torneza.downloader;

public class DownloadItem {

    /**
     * Row key, read from the _id column.
     */
    int id;
    int contentId;
    String title;
    String url;
    String imageUrl;
    /**
     * From is_movie; true only when the stored value is 1.
     */
    boolean isMovie;
    String path;
    String srtPath;
    /**
     * From the _order column.
     */
    int order;
    int parentId;
    String downloadDate;
    String seenDate;
    boolean seen;
    int status;
    /**
     * Text id of the WorkManager request; DownloadStarter writes the request UUID into this
     * column.
     */
    String taskId;
    int progress;
    /**
     * Byte counters are int, read with Cursor.getInt.
     */
    int currentByte;
    int totalByte;
    boolean isSrt;
    /**
     * DownloadStarter.queueDownload fills this with a freshly drawn random string.
     */
    String keyDownload;
    String srtKey;
    String fileName;
    String seasonTitle;
    int priorityStatus;

    /**
     * Takes values by position, and DownloadDao.cursorToItem depends on this exact order.
     * Reordering parameters would silently swap fields of the same type, such as the many String
     * columns.
     */
    public DownloadItem(
            int id,
            int contentId,
            String title,
            String url,
            String imageUrl,
            boolean movie,
            String path,
            String srtPath,
            int order,
            int parentId,
            String downloadDate,
            String seenDate,
            boolean seen,
            int status,
            String taskId,
            int progress,
            int currentByte,
            int totalByte,
            boolean isSrt,
            String keyDownload,
            String srtKey,
            String fileName,
            String seasonTitle,
            int priorityStatus
    ) {
        this.id = id;
        this.contentId = contentId;
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
        // No this. is needed because the parameter is named movie.
        isMovie = movie;
        this.path = path;
        this.srtPath = srtPath;
        this.order = order;
        this.parentId = parentId;
        this.downloadDate = downloadDate;
        this.seenDate = seenDate;
        this.seen = seen;
        this.status = status;
        this.taskId = taskId;
        this.progress = progress;
        this.currentByte = currentByte;
        this.totalByte = totalByte;
        this.isSrt = isSrt;
        this.keyDownload = keyDownload;
        this.srtKey = srtKey;
        this.fileName = fileName;
        this.seasonTitle = seasonTitle;
        this.priorityStatus = priorityStatus;
    }

    @Override
    public String toString() {
        // Labels use column names for some fields (image_url, is_movie, srt_path) and field names
        // for the rest.
        return "DownloadItem{" +
                "id=" + id +
                ", contentId=" + contentId +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", image_url='" + imageUrl + '\'' +
                ", is_movie=" + isMovie +
                ", path='" + path + '\'' +
                ", srt_path='" + srtPath + '\'' +
                ", order=" + order +
                ", parentId=" + parentId +
                ", downloadDate='" + downloadDate + '\'' +
                ", seenDate='" + seenDate + '\'' +
                ", seen=" + seen +
                ", status=" + status +
                ", taskId='" + taskId + '\'' +
                ", progress=" + progress +
                ", currentByte=" + currentByte +
                ", totalByte=" + totalByte +
                ", isSrt=" + isSrt +
                ", keyDownload='" + keyDownload + '\'' +
                ", srtKey='" + srtKey + '\'' +
                ", fileName='" + fileName + '\'' +
                ", seasonTitle='" + seasonTitle + '\'' +
                ", priorityStatus=" + priorityStatus +
                '}';
    }
}
