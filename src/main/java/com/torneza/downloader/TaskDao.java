/*
 * Reads and writes rows of the task table through the shared database helper, turning each row
 * into a DownloadTask and updating download state keyed mostly by content_id. Each write changes a
 * few columns inside its own transaction, then prints and swallows any exception, so callers are
 * never told of a failure. Priority doubles as a scheduling flag. updateProgress sets it from the
 * status, pauseAllTasks force-pauses the rows marked MODE_FIRST, and getNextTaskToResume returns a
 * candidate only while no MODE_FIRST row exists. Lookups by content_id or url return the newest
 * matching row.
 */
package com.torneza.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TaskDao {
    /**
     * Source of the database for every method, which asks it for a readable or writable handle on
     * each call instead of keeping one.
     */
    private DownloadDbHelper dbHelper;
    /**
     * Every column readTask reads; the query methods pass this list so the cursor always carries
     * all of them.
     */
    private final String[] columns = {
            "_id",
            "task_id",
            "content_id",
            "progress",
            "total_byte",
            "current_byte",
            "status",
            "url",
            "streamUrl",
            "file_name",
            "force_pause",
            "saved_dir",
            "headers",
            "mime_type",
            "resumable",
            "user_pause",
            "open_file_from_notification",
            "show_notification",
            "time_created",
            "time_updated",
            "priority",
            "save_in_public_storage"
    };

    public TaskDao(DownloadDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Reads the row at the cursor's current position. getColumnIndexOrThrow throws if a column is
     * absent, so any cursor passed here must include every column in the list above. Flags stored
     * as 0 or 1 become booleans by comparing with 1, so any other stored value reads as false.
     * Arguments must follow the DownloadTask constructor's own order, which puts savePublicStorage
     * before timeUpdated.
     */
    private DownloadTask readTask(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String taskId = cursor.getString(cursor.getColumnIndexOrThrow("task_id"));
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        int progress = cursor.getInt(cursor.getColumnIndexOrThrow("progress"));
        long currentByte = cursor.getLong(cursor.getColumnIndexOrThrow("current_byte"));
        long totalByte = cursor.getLong(cursor.getColumnIndexOrThrow("total_byte"));
        String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        String fileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
        String savedDir = cursor.getString(cursor.getColumnIndexOrThrow("saved_dir"));
        String headers = cursor.getString(cursor.getColumnIndexOrThrow("headers"));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        String streamUrl = cursor.getString(cursor.getColumnIndexOrThrow("streamUrl"));
        short isResumable = cursor.getShort(cursor.getColumnIndexOrThrow("resumable"));
        short isShow = cursor.getShort(cursor.getColumnIndexOrThrow("show_notification"));
        short isOpen = cursor.getShort(cursor.getColumnIndexOrThrow("open_file_from_notification"));
        long timeCreated = cursor.getLong(cursor.getColumnIndexOrThrow("time_created"));
        long timeUpdated = cursor.getLong(cursor.getColumnIndexOrThrow("time_updated"));
        int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
        int forcePause = cursor.getInt(cursor.getColumnIndexOrThrow("force_pause"));
        int userPause = cursor.getInt(cursor.getColumnIndexOrThrow("user_pause"));
        int contentId = cursor.getInt(cursor.getColumnIndexOrThrow("content_id"));
        short savePublicStorage = cursor.getShort(cursor.getColumnIndexOrThrow("save_in_public_storage"));
        return new DownloadTask(
                id, taskId, status, progress, currentByte, totalByte,
                url, fileName, savedDir, headers, mimeType,
                isResumable == 1, isShow == 1, isOpen == 1,
                timeCreated, savePublicStorage == 1, timeUpdated, priority, contentId, forcePause == 1, userPause == 1, streamUrl);
    }

    /**
     * Removes every row whose content_id matches. The argument is bound as text, and SQLite
     * applies the column's integer affinity to it, so a numeric string such as "42" matches a
     * stored 42.
     */
    public void deleteByContentId(String contentId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("task", "content_id = ?", new String[]{contentId});
            // Without this mark, endTransaction rolls the delete back, which is what happens when
            // delete throws.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds a row with mime_type "unknown", with resumable, force_pause and user_pause cleared, and
     * with time_created set to now. time_updated keeps its default 0 until a later update.
     */
    public void insertTask(
            String taskId, String url, int status, int progress, int currentByte, int totalByte,
            String fileName, String saveDir, String headers,
            boolean showNotification, boolean openFileFromNotification, boolean savePublicStorage,
            int priority, int contentId, String streamUrl) {

        ContentValues values;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        values = new ContentValues();
        values.put("task_id", taskId);
        values.put("url", url);
        values.put("status", status);
        values.put("priority", priority);
        values.put("content_id", contentId);
        values.put("progress", progress);
        values.put("total_byte", totalByte);
        values.put("current_byte", currentByte);
        values.put("file_name", fileName);
        values.put("saved_dir", saveDir);
        values.put("headers", headers);
        values.put("streamUrl", streamUrl);
        values.put("mime_type", "unknown");
        values.put("show_notification", showNotification ? 1 : 0);
        values.put("open_file_from_notification", openFileFromNotification ? 1 : 0);
        values.put("resumable", 0);
        values.put("force_pause", 0);
        values.put("user_pause", 0);
        values.put("time_created", System.currentTimeMillis());
        values.put("save_in_public_storage", savePublicStorage ? 1 : 0);
        // The values are built before the transaction begins, and only the insert runs inside it;
        // a failure is printed and rolled back, and no row is added.
        db.beginTransaction();
        try {
            // Only _id carries a key constraint, and it is not supplied, so the replace rule never
            // fires here. Inserting the same content_id twice leaves two rows, and the content_id
            // and url lookups then return the one with the higher _id.
            db.insertWithOnConflict("task", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();

        }
    }

    /**
     * True when at least one row has priority MODE_FIRST, which updateProgress assigns to running
     * downloads. A full task is read only to test whether the one-row cursor was empty.
     */
    public boolean hasHighPriorityTask() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "priority = ?";
        String[] selectionArgs = { String.valueOf(DownloadFlags.MODE_FIRST) };
        String sortOrder = "_id DESC";
        String limit = "1";
        Cursor cursor = db.query(
                "task",
                columns,       // all columns
                selection,      // WHERE clause
                selectionArgs,  // WHERE args
                null,           // groupBy
                null,           // having
                sortOrder,      // ORDER BY
                limit           // LIMIT
        );
        DownloadTask task = null;
        while (cursor.moveToNext()) {
            task = readTask(cursor);
        }
        cursor.close();
        return task != null;
    }

    /**
     * Returns every row in whatever order SQLite yields, since no ORDER BY is given. An empty
     * table gives an empty list, never null.
     */
    public List<DownloadTask> getAllTasks() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "task",
                columns,
                null,
                null,
                null,
                null,
                null
        );

        List<DownloadTask> tasks = new ArrayList<>();
        while (cursor.moveToNext()) {
            DownloadTask task = readTask(cursor);
            tasks.add(task);
        }
        cursor.close();
        return tasks;
    }

    /**
     * Returns the matching row with the highest _id, or null when no row matches.
     */
    public DownloadTask getTaskByContentId(String contentId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "content_id = ?";
        String[] selectionArgs = { contentId };
        String sortOrder = "_id DESC";
        String limit = "1";
        Cursor cursor = db.query(
                "task",
                columns,       // all columns
                selection,      // WHERE clause
                selectionArgs,  // WHERE args
                null,           // groupBy
                null,           // having
                sortOrder,      // ORDER BY
                limit           // LIMIT
        );
        DownloadTask task = null;
        while (cursor.moveToNext()) {
            task = readTask(cursor);
        }
        cursor.close();
        return task;
    }

    /**
     * Uses the same newest-row rule as the content_id lookup, matching the exact url text.
     */
    public DownloadTask getTaskByUrl(String url) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "url = ?";
        String[] selectionArgs = { url };
        String sortOrder = "_id DESC";
        String limit = "1";
        Cursor cursor = db.query(
                "task",
                columns,       // all columns
                selection,      // WHERE clause
                selectionArgs,  // WHERE args
                null,           // groupBy
                null,           // having
                sortOrder,      // ORDER BY
                limit           // LIMIT
        );
        DownloadTask task = null;
        while (cursor.moveToNext()) {
            task = readTask(cursor);
        }
        cursor.close();
        return task;
    }



    /**
     * Runs the caller's complete SQL with no bound arguments. The statement must select every
     * column that readTask reads, or the first row throws. Results keep the statement's own order,
     * and an empty result gives an empty list.
     */
    public List<DownloadTask> queryTasks(String sqlStatement) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlStatement, null);
        List<DownloadTask> tasks = new ArrayList<>();
        while (cursor.moveToNext()) {
            DownloadTask task = readTask(cursor);
            tasks.add(task);
        }
        cursor.close();
        return tasks;
    }

    /**
     * Marks every MODE_FIRST row as force-paused and resumable and leaves other rows untouched.
     * Their priority stays MODE_FIRST, so getNextTaskToResume keeps returning null until
     * updateProgress or updatePriority changes it.
     */
    public void pauseAllTasks() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("force_pause", 1);
            values.put("resumable", 1);
            db.update(
                    "task",
                    values,
                    "priority = ? ",
                    new String[]{String.valueOf(DownloadFlags.MODE_FIRST)}
            );
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null while any MODE_FIRST row exists. Otherwise it returns the row with the smallest
     * priority above MODE_FIRST that has show_notification set and user_pause not set. Example:
     * candidates at priorities 3 and 5, both above MODE_FIRST, yield the row at 3. Sorting on
     * priority alone leaves SQLite to choose among rows with equal priority.
     */
    public DownloadTask getNextTaskToResume() {
        if (hasHighPriorityTask()) return null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "priority > ? AND show_notification = ? And user_pause != ? ";
        String[] selectionArgs = { String.valueOf(DownloadFlags.MODE_FIRST), "1", "1" };
        String sortOrder = "priority";
        String limit = "1";
        Cursor cursor = db.query(
                "task",
                columns,       // all columns
                selection,      // WHERE clause
                selectionArgs,  // WHERE args
                null,           // groupBy
                null,           // having
                sortOrder,      // ORDER BY
                limit           // LIMIT
        );
        DownloadTask task = null;
        while (cursor.moveToNext()) {
            task = readTask(cursor);
        }
        cursor.close();
        return task;
    }

    /**
     * Executes one statement directly, with no transaction or exception handling here, so an SQL
     * error reaches the caller, unlike in the other write methods.
     */
    public void execRawQuery(String query) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(query);
    }

    /**
     * Sets the priority on every row with this content_id; this is the direct way to move a task
     * into or out of MODE_FIRST outside updateProgress.
     */
    public void updatePriority(String contentId, int priority) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        db.beginTransaction();
        try {
            db.update(
                    "task",
                    values,
                    "content_id = ?",
                    new String[]{contentId}
            );
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the status and byte counters and derives the stored priority from the status. RUNNING
     * gives MODE_FIRST, COMPLETE gives MODE_NONE, and any other status gives MODE_SECOND.
     */
    public void updateProgress(String contentId, int status, int progress, long currentByte, long totalByte, int priority) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("progress", progress);
        values.put("current_byte", currentByte);
        values.put("total_byte", totalByte);
        // A running task therefore blocks getNextTaskToResume. Once it completes or stops, the
        // block lifts as long as no other row still holds MODE_FIRST.
        if (status == DownloadStatus.RUNNING) {
            values.put("priority", DownloadFlags.MODE_FIRST);
        } else if (status == DownloadStatus.COMPLETE) {
            values.put("priority", DownloadFlags.MODE_NONE);
        } else {
            values.put("priority", DownloadFlags.MODE_SECOND);
        }
        db.beginTransaction();
        try {
            db.update(
                    "task",
                    values,
                    "content_id = ?",
                    new String[]{contentId}
            );
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Records a new status and byte counters, replaces task_id and stamps time_updated. It also
     * clears both pause flags, so the row no longer counts as force-paused or user-paused.
     * Priority is left unchanged.
     */
    public void updateState(String taskId, int status, int progress, long currentByte, long totalByte,boolean resumable, String contentId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("task_id", taskId);
        values.put("status", status);
        values.put("progress", progress);
        values.put("current_byte", currentByte);
        values.put("total_byte", totalByte);
        values.put("force_pause", 0);
        values.put("user_pause",0);
        values.put("resumable", resumable ? 1 : 0);
        values.put("time_updated", System.currentTimeMillis());
        db.beginTransaction();
        try {
            db.update(
                    "task",
                    values,
                    "content_id = ?",
                    new String[]{contentId}
            );
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }



    /**
     * Replaces the file name and the "unknown" mime type written by insertTask; rows are matched
     * by content_id alone.
     */
    public void updateFileInfo(String taskId, String fileName, String mimeType, String contentId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("file_name", fileName);
        values.put("mime_type", mimeType);
        db.beginTransaction();
        try {
            db.update(
                    "task",
                    values,
                    "content_id = ?",
                    new String[]{contentId}
            );
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Sets resumable and user_pause together and leaves force_pause as it is. A true pauseByUser
     * removes the row from getNextTaskToResume's candidates.
     */
    public void updatePauseFlags(String contentId, boolean resumable, boolean pauseByUser) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("resumable", resumable ? 1 : 0);
        values.put("user_pause", pauseByUser ? 1 : 0);
        db.beginTransaction();
        try {
            db.update(
                    "task",
                    values,
                    "content_id = ?",
                    new String[]{contentId}
            );
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces task_id, clears force_pause and stamps time_updated, without touching status,
     * progress, priority or user_pause.
     */
    public void updateTaskIdentity(String newTaskId, String contentId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("task_id", newTaskId);
        values.put("force_pause", 0);
        values.put("time_updated", System.currentTimeMillis());
        db.beginTransaction();
        try {
            db.update(
                    "task",
                    values,
                    "content_id = ?",
                    new String[]{contentId}
            );
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Changes only user_pause. Passing false makes the row a candidate for getNextTaskToResume
     * again if its priority and notification conditions also hold.
     */
    public void updateUserPause(String contentId, boolean pauseByUser) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("user_pause", pauseByUser ? 1 : 0);
        db.beginTransaction();
        try {
            db.update("task", cv, "content_id = ?", new String[]{contentId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }
}
