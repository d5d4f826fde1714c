/*
 * Opens and defines the SQLite database that stores download tasks: a single process-wide helper
 * creates two tables, task and download, when the database file is first made. Whenever the stored
 * schema version differs from DB_VERSION in either direction, it drops and rebuilds both tables.
 * Callers get the one instance through getInstance and hand it to data-access code, which asks it
 * for a readable or writable database on each call.
 */
package com.torneza.downloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {

    /**
     * Shared instance created on the first getInstance call and reused for the rest of the
     * process.
     */
    private static DownloadDbHelper sInstance;

    /**
     * Public name of the per-download task table; the data-access code queries the same table by
     * the literal name "task".
     */
    public static final String TABLE_NAME = "task";
    private static final String DB_NAME = "download_tasks.db";
    /**
     * Any change to this number, up or down, makes the framework call onUpgrade or onDowngrade on
     * the next open, and both erase all stored rows.
     */
    private static final int DB_VERSION = 10;

    private DownloadDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Later calls return the existing helper and ignore their context argument. The application
     * context is kept rather than the caller's, so the helper does not hold on to a short-lived
     * component.
     */
    public static DownloadDbHelper getInstance(Context context) {
        if (sInstance != null) {
            return sInstance;
        } else {
            sInstance = new DownloadDbHelper(context.getApplicationContext());
            return sInstance;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names and defaults here must match the column list and the row reader in the task
        // data-access code. Flags are stored as 0 or 1 in TINYINT columns.
        db.execSQL(
                "CREATE TABLE " + TABLE_NAME + " ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "task_id VARCHAR(256), "
                        + "url TEXT, "
                        + "status INTEGER DEFAULT 0, "
                        + "progress INTEGER DEFAULT 0, "
                        + "current_byte INTEGER DEFAULT 0, "
                        + "total_byte INTEGER DEFAULT 0, "
                        + "file_name TEXT, "
                        + "saved_dir TEXT, "
                        + "headers TEXT, "
                        + "streamUrl TEXT, "
                        + "mime_type VARCHAR(128), "
                        + "resumable TINYINT DEFAULT 0, "
                        + "show_notification TINYINT DEFAULT 0, "
                        + "open_file_from_notification TINYINT DEFAULT 0, "
                        + "time_created INTEGER DEFAULT 0, "
                        + "time_updated INTEGER DEFAULT 0, "
                        + "priority INTEGER DEFAULT 0, "
                        + "force_pause INTEGER DEFAULT 0, "
                        + "user_pause INTEGER DEFAULT 0, "
                        + "content_id INTEGER DEFAULT 0, "
                        + "save_in_public_storage TINYINT DEFAULT 0)"
        );

        // Second table for finished items, with titles, file paths and subtitle fields; it is
        // created and dropped together with the task table.
        db.execSQL(
                "CREATE TABLE download ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "taskId VARCHAR(256), "
                        + "title TEXT, "
                        + "seasonTitle TEXT, "
                        + "url TEXT, "
                        + "image_url TEXT, "
                        + "path TEXT, "
                        + "srt_path TEXT, "
                        + "downloadDate TEXT, "
                        + "keyDownload TEXT, "
                        + "srtKey TEXT, "
                        + "seenDate TEXT, "
                        + "fileName TEXT, "
                        + "contentId TEXT, "
                        + "_order INTEGER DEFAULT 0, "
                        + "parentId INTEGER DEFAULT 0, "
                        + "seen TINYINT DEFAULT 0, "
                        + "is_movie TINYINT DEFAULT 0, "
                        + "isSrt TINYINT DEFAULT 0, "
                        + "priorityStatus INTEGER DEFAULT 0, "
                        + "progress INTEGER DEFAULT 0, "
                        + "currentByte INTEGER DEFAULT 0, "
                        + "totalByte INTEGER DEFAULT 0, "
                        + "status INTEGER DEFAULT 0 "
                        + ")"
        );
    }

    /**
     * Routed to the same drop-and-recreate path, because the framework's default would throw when
     * the file's version is higher than DB_VERSION.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped before onCreate runs, so every download record is lost on a
        // version change instead of being migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS download");
        onCreate(db);
    }
}
