/*
 * Stores and reads rows of the SQLite "download" table through a DownloadDbHelper, turning each
 * row into a DownloadItem. Each write opens the writable database and wraps its one statement in a
 * transaction. That transaction is marked successful only if the statement returns without
 * throwing; a thrown exception is printed and the transaction ends uncommitted. Every read goes
 * through cursorToItem, which looks columns up by name, so any query must return all of those
 * column names. DownloadStarter calls insert for new downloads and updateTaskId once a WorkManager
 * request id is known.
 */
package com.torneza.downloader;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao {
    /**
     * Each method asks this helper for a database on every call rather than keeping one open in a
     * field.
     */
    private final DownloadDbHelper dbHelper;
    /**
     * Projection used by getAll. Its order differs from the order of arguments in cursorToItem,
     * which does no harm because every column is read by name.
     */
    private final String[] columns = {
            "_id",
            "taskId",
            "contentId",
            "title",
            "url",
            "image_url",
            "is_movie",
            "path",
            "srt_path",
            "_order",
            "parentId",
            "downloadDate",
            "seenDate",
            "seen",
            "status",
            "progress",
            "currentByte",
            "totalByte",
            "isSrt",
            "keyDownload",
            "seasonTitle",
            "priorityStatus",
            "fileName",
            "srtKey"
    };

    public DownloadDao(DownloadDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Reads the cursor's current row; the caller must position the cursor first.
     * getColumnIndexOrThrow throws IllegalArgumentException when a name is absent. Flags stored as
     * 0/1 become true only for exactly 1, so a stored 2 reads as false. Arguments follow
     * DownloadItem's constructor order, e.g. taskId comes after status and srtKey comes before
     * fileName.
     */
    private DownloadItem cursorToItem(Cursor cursor) {
        return new DownloadItem(
                cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("contentId")),
                cursor.getString(cursor.getColumnIndexOrThrow("title")),
                cursor.getString(cursor.getColumnIndexOrThrow("url")),
                cursor.getString(cursor.getColumnIndexOrThrow("image_url")),
                cursor.getShort(cursor.getColumnIndexOrThrow("is_movie")) == 1,
                cursor.getString(cursor.getColumnIndexOrThrow("path")),
                cursor.getString(cursor.getColumnIndexOrThrow("srt_path")),
                cursor.getInt(cursor.getColumnIndexOrThrow("_order")),
                cursor.getInt(cursor.getColumnIndexOrThrow("parentId")),
                cursor.getString(cursor.getColumnIndexOrThrow("downloadDate")),
                cursor.getString(cursor.getColumnIndexOrThrow("seenDate")),
                cursor.getShort(cursor.getColumnIndexOrThrow("seen")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                cursor.getString(cursor.getColumnIndexOrThrow("taskId")),
                cursor.getInt(cursor.getColumnIndexOrThrow("progress")),
                cursor.getInt(cursor.getColumnIndexOrThrow("currentByte")),
                cursor.getInt(cursor.getColumnIndexOrThrow("totalByte")),
                cursor.getShort(cursor.getColumnIndexOrThrow("isSrt"))==1,
                cursor.getString(cursor.getColumnIndexOrThrow("keyDownload")),
                cursor.getString(cursor.getColumnIndexOrThrow("srtKey")),
                cursor.getString(cursor.getColumnIndexOrThrow("fileName")),
                cursor.getString(cursor.getColumnIndexOrThrow("seasonTitle")),
                cursor.getInt(cursor.getColumnIndexOrThrow("priorityStatus"))
        );
    }


    /**
     * Writes one row holding every column except _id, whose value comes from the table definition.
     * Booleans become 1 or 0 so that cursorToItem can read them back. With CONFLICT_REPLACE, a row
     * that collides with an existing one on a unique or primary-key constraint replaces that row
     * instead of failing.
     */
    public void insert(
            int contentId,
            String name,
            String url,
            String imageUrl,
            boolean isMovie,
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
            String key,
            String srtKey,
            String fileName,
            String seasonName,
            int priorityStatus
    ) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("contentId", contentId);
        values.put("title", name);
        values.put("url", url);
        values.put("image_url", imageUrl);
        values.put("is_movie", isMovie ? 1 : 0);
        values.put("path", path);
        values.put("srt_path", srtPath);
        values.put("_order", order);
        values.put("parentId", parentId);
        values.put("downloadDate", downloadDate);
        values.put("seenDate", seenDate);
        values.put("seen", seen ? 1 : 0);
        values.put("status", status);
        values.put("taskId", taskId);
        values.put("progress", progress);
        values.put("currentByte", currentByte);
        values.put("totalByte", totalByte);
        values.put("isSrt", isSrt ? 1 : 0);
        values.put("keyDownload", key);
        values.put("srtKey", srtKey);
        values.put("fileName", fileName);
        values.put("seasonTitle", seasonName);
        values.put("priorityStatus", priorityStatus);
        db.beginTransaction();
        try {
            db.insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike. If setTransactionSuccessful was not reached the
            // insert is rolled back, and the exception is not passed on to the caller.
            db.endTransaction();
        }
    }

    @SuppressLint("Range")
    public List<DownloadItem> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "download",
                columns,
                null,
                null,
                null,
                null,
                null
        );

        List<DownloadItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(cursorToItem(cursor));
        }
        cursor.close();
        return items;
    }

    /**
     * Runs the given SQL with no bound arguments and maps each result row. The select must include
     * every column name that cursorToItem reads, or the first row throws.
     */
    public List<DownloadItem> rawQuery(String query) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        List<DownloadItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(cursorToItem(cursor));
        }

        cursor.close();

        return items;
    }

    @SuppressLint("Range")


    public void executeRaw(String query) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Runs the statement directly, outside any transaction, and returns nothing to the caller.
        db.execSQL(query);
    }

    /**
     * Matches on contentId, not _id, so every row sharing that content id gets the new task id.
     * itemId is bound as a string argument. DownloadStarter calls this right after it builds a
     * WorkRequest.
     */
    public void updateTaskId(String itemId, String taskId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("taskId", taskId);

        db.beginTransaction();

        try {
            db.update("download", values, "contentId = ?", new String[]{itemId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every row whose taskId equals the argument; when nothing matches, nothing is
     * deleted.
     */
    public void deleteByTaskId(String taskId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("download", "taskId = ?", new String[]{taskId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same pattern as deleteByTaskId, keyed on contentId and bound as a string.
     */
    public void deleteByContentId(String contentId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("download", "contentId = ?", new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // A null where clause deletes every row of the table.
            db.delete("download", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


}
