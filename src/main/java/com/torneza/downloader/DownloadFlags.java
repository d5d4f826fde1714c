/*
 * Integer mode codes; DownloadStarter passes MODE_FIRST and MODE_SECOND to TaskDao.
 */
package com.torneza.downloader;

public class DownloadFlags {

    public static int MODE_FIRST = 1;
    public static int MODE_SECOND = 2;
    public static int MODE_NONE = 0;
}
