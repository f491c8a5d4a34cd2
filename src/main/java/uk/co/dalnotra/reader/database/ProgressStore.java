/*
 * Stores one row per completed task in an SQLite table named progress, and turns those rows back
 * into ProgressRecord objects. Every read selects the same ordered column list, so readRecord can
 * fetch values by ProgressColumn ordinal. Rows it cannot match to the publication's tasks come
 * back as null, and callers skip them, leave them out of counts or delete them. Local completions
 * start with is_uploaded 0 and are listed by getPendingUploads; mergeServerProgress then marks
 * them uploaded and adds server rows in one transaction. Both write paths end by recomputing the
 * publication's progress percentage on a background AsyncTask.
 */
package uk.co.dalnotra.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import support.data.content.loader.QueryLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearPublicationActivity;
import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.Chapter.Page;
import uk.co.dalnotra.reader.core.Chapter.Task;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.mobapi.TrackingSync;
import uk.co.dalnotra.reader.navigation.Registry;

/**
 * ProgressStore: Stores completion events in the local database
 */
@SuppressWarnings("unused")
public final class ProgressStore {
    /**
     * Order here must match the declaration order of ProgressColumn, because readRecord reads
     * cursor values by enum ordinal; swapping two entries would make it read, for example, the
     * task id from the page id column.
     */
    public static final String[] columns = new String[]{
        ProgressColumn.ID.toString(),
        ProgressColumn.PUBLICATION_CODE.toString(),
        ProgressColumn.CHAPTER_ID.toString(),
        ProgressColumn.PAGE_ID.toString(),
        ProgressColumn.TASK_ID.toString(),
        ProgressColumn.IS_COMPLETED.toString(),
        ProgressColumn.IS_UPLOADED.toString(),
        ProgressColumn.CREATED.toString()
    };
    /**
     * Shared handle, created on the first getDatabase call and reused by every later query.
     */
    private static Database database;
    /**
     * Query Database for progress rows by publication
     *
     * @param publication Object
     * @return loader over the matching records
     */
    public static QueryLoader queryPublication(PublicationManifest publication) {
        String where = String.format("%s = ?", ProgressColumn.PUBLICATION_CODE.toString());
        String[] selectionArgs = new String[]{publication.publicationCode};

        String sql = where != null ? buildSelectQuery() + " WHERE " + where : buildSelectQuery();
        return getDatabase().queryLoader(sql, selectionArgs);
    }

    /**
     * @return A ProgressRecord from the given cursor
     */
    public static ProgressRecord readRecord(PublicationManifest publication, Cursor cursor) {
        // Stays null when any read fails or the task is unknown, so callers must treat null as an
        // unreadable row rather than an error.
        ProgressRecord result = null;

        try {
            // Each index assumes the cursor was built from the columns array, either through
            // buildSelectQuery or directly as in deleteOrphans.
            int rowId = cursor.getInt(ProgressColumn.ID.ordinal());
            int created = cursor.getInt(ProgressColumn.CREATED.ordinal());
            String publicationCode = cursor.getString(ProgressColumn.PUBLICATION_CODE.ordinal());
            String pageUid = cursor.getString(ProgressColumn.PAGE_ID.ordinal());
            // A null page id, which the schema allows, gives a record with no page instead of a
            // failure.
            Page page = pageUid != null ? publication.getChunkById(pageUid) : null;
            String taskUid = cursor.getString(ProgressColumn.TASK_ID.ordinal());
            int completed = cursor.getInt(ProgressColumn.IS_COMPLETED.ordinal());
            int uploaded = cursor.getInt(ProgressColumn.IS_UPLOADED.ordinal());
            // A task id that is not in this publication's task map is rejected; the exception is
            // caught below and the method returns null.
            Task task = publication.tasksById.get(taskUid);
            if (task == null) {
                throw new PublicationManifest.NotFoundException();
            }

            result = new ProgressRecord(
                rowId,
                publicationCode,
                page,
                task,
                completed,
                uploaded,
                created);
        } catch (NullPointerException | IllegalStateException | PublicationManifest.NotFoundException ex) {
        }

        return result;
    }

    /**
     * Return record for given task
     *
     * @param publication Object
     * @param taskId      task identifier
     * @return the record, or null if there is none
     */
    public static ProgressRecord findByTask(PublicationManifest publication, String taskId) {
        String where = String.format("%s = ? AND %s = ?", ProgressColumn.PUBLICATION_CODE.toString(), ProgressColumn.TASK_ID.toString());
        String[] selectionArgs = new String[]{publication.publicationCode, taskId};
        // The unique pair of publication code and task id allows at most one row for a non-null
        // task, so only the first row is read.
        Cursor cursor = getDatabase().query(buildSelectQuery() + " WHERE " + where, selectionArgs);

        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            return ProgressStore.readRecord(publication, cursor);
        } finally {
            // Runs after either return, so the cursor is closed whether or not a row was found.
            cursor.close();
        }
    }

    /**
     * Create progress table
     *
     * @param database SQLiteDatabase
     */
    public static void createTable(SQLiteDatabase database) {
        // Page ids and task ids each form a unique pair with the publication code; SQLite treats
        // NULLs as distinct in UNIQUE, so rows with a null page id never clash on that pair.
        // Created defaults to the current Unix time in seconds, and both flags are limited to 0 or
        // 1.
        String sql = "" +
            "CREATE TABLE progress ( " +
            ProgressColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            ProgressColumn.PUBLICATION_CODE + " TEXT NOT NULL, " +
            ProgressColumn.CHAPTER_ID + " TEXT NOT NULL, " +
            ProgressColumn.PAGE_ID + " TEXT NULL, " +
            ProgressColumn.TASK_ID + " TEXT NULL, " +
            ProgressColumn.IS_COMPLETED + " INTEGER NOT NULL CHECK (" + ProgressColumn.IS_COMPLETED + " IN (0, 1)) DEFAULT 1, " +
            ProgressColumn.IS_UPLOADED + " INTEGER NOT NULL CHECK (" + ProgressColumn.IS_UPLOADED + " IN (0, 1)) DEFAULT 0, " +
            ProgressColumn.CREATED + " INTEGER NOT NULL DEFAULT (strftime('%s','now')), " +
            "UNIQUE(" + ProgressColumn.PUBLICATION_CODE + ", " + ProgressColumn.PAGE_ID + "), " +
            "UNIQUE(" + ProgressColumn.PUBLICATION_CODE + ", " + ProgressColumn.TASK_ID + ")" +
            ");";
        database.execSQL(sql);
    }

    /**
     * Delete rows by Foreign Key
     *
     * @param database        SQLiteDatabase
     * @param publicationCode Unique Identifier
     */
    static void deleteByPublication(SQLiteDatabase database, String publicationCode) {
        // Removes every row of the publication, whether or not it was uploaded.
        database.delete(
            "progress",
            String.format("%s = ?", ProgressColumn.PUBLICATION_CODE.toString()),
            new String[]{publicationCode});
    }

    /**
     * Delete rows of the publication that can no longer be read into a record
     *
     * @param database SQLiteDatabase
     */
    static void deleteOrphans(SQLiteDatabase database, PublicationManifest publication) {
        // Ids are collected first and deleted only after the cursor is closed, so the scan never
        // runs over rows that are being deleted.
        ArrayList<Integer> list = new ArrayList<>();
        Cursor cursor = database.query(
            "progress",
            columns,
            String.format("%s = ?", ProgressColumn.PUBLICATION_CODE.toString()),
            new String[]{publication.publicationCode},
            null, null, null);

        // A row is removed exactly when readRecord returns null, for example when its task id is
        // not in the manifest.
        while (cursor.moveToNext()) {
            ProgressRecord record = readRecord(publication, cursor);
            if (record == null) {
                int entryId = cursor.getInt(ProgressColumn.ID.ordinal());
                list.add(entryId);
            }
        }
        cursor.close();

        // One compiled statement is reused for every id by rebinding its single argument.
        SQLiteStatement statement = database.compileStatement(String.format("DELETE FROM %s WHERE %s = ?", "progress", ProgressColumn.ID.toString()));
        for (Integer entryId : list) {
            statement.bindLong(1, entryId);
            statement.executeUpdateDelete();
        }
        statement.close();
    }

    /**
     * Insert Completion Event
     *
     * @param activity BearPublicationActivity
     * @param chapter  The Chapter object where the Task will belong
     * @param task     The Task object that has been completed
     */
    public static void recordCompletion(BearPublicationActivity activity, Chapter chapter, Task task) {
        PublicationManifest publication = activity.navigator;
        // Rows are written only when progressGranularity is 2; for any other value the call does
        // nothing, not even a percentage update.
        if (publication.progressGranularity == 2) {
            ContentValues values = new ContentValues();
            values.put(ProgressColumn.PUBLICATION_CODE.toString(), publication.publicationCode);
            // The chapter title is stored as the chapter id, and no page id is set, so that column
            // stays NULL.
            values.put(ProgressColumn.CHAPTER_ID.toString(), chapter.title);
            values.put(ProgressColumn.TASK_ID.toString(), task.taskId);
            // New rows start completed but not uploaded, which is the state getPendingUploads
            // selects on.
            values.put(ProgressColumn.IS_COMPLETED.toString(), 1);
            values.put(ProgressColumn.IS_UPLOADED.toString(), 0);

            // No row is added when this task is already recorded.
            getDatabase().insertWithConflict(
                "progress",
                values,
                SQLiteDatabase.CONFLICT_IGNORE);
            updatePercentage(publication);

            // The objects below are created without any further use
            new Registry();
            new PendingProgressEvent(publication.publicationCode, chapter.title);
        }
    }

    /**
     * Merge converted Server Progress with the local Database
     *
     * @param publication Object
     * @param uploadedRecords List of Upload Progress records
     * @param progressSyncNum Progress sync number
     * @param progress JSONArray
     */
    public static void mergeServerProgress(
        final PublicationManifest publication,
        final List<ProgressRecord> uploadedRecords,
        final int progressSyncNum,
        final JSONArray progress) {

        // All three steps run in one transaction; the boolean returned from execute tells
        // runTransaction whether they succeeded.
        getDatabase().runTransaction(new DatabaseProvider.DatabaseTransaction() {
            @Override
            public boolean execute(SQLiteDatabase db) {
                boolean success = true;

                String statement = String.format("%s = ?", ProgressColumn.ID.toString());
                if (uploadedRecords != null) {
                    // Each sent record is matched by its row id and only its upload flag is set,
                    // so getPendingUploads stops returning it and its completion flag is
                    // unchanged.
                    for (ProgressRecord uploadedRecord : uploadedRecords) {
                        String[] selectionArgs = new String[]{String.valueOf(uploadedRecord.rowId)};
                        ContentValues values = new ContentValues();
                        values.put(ProgressColumn.IS_UPLOADED.toString(), 1);
                        db.update("progress", values, statement, selectionArgs);
                    }
                }

                // A sync number of -1 leaves the stored value in the publications table as it was.
                if(progressSyncNum != -1) {
                    statement = String.format("UPDATE %s SET %s = ? WHERE %s = ?",
                        "publications",
                        PublicationStore.PublicationColumn.PROGRESS_SYNC_NUM.toString(),
                        PublicationStore.PublicationColumn.CODE.toString());
                    SQLiteStatement sqLiteStatement = db.compileStatement(statement);

                    sqLiteStatement.bindLong(1, progressSyncNum);
                    sqLiteStatement.bindString(2, publication.publicationCode);
                    sqLiteStatement.execute();
                    sqLiteStatement.close();
                }

                try {
                    if (progress != null) {
                        // Server rows get a placeholder chapter id and are marked as already
                        // uploaded; with CONFLICT_IGNORE, an existing local row for the same task
                        // keeps its own values, so a server entry never overwrites local
                        // completion state.
                        for (int i = 0; i < progress.length(); i++) {
                            JSONObject record = progress.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put(ProgressColumn.PUBLICATION_CODE.toString(), publication.publicationCode);
                            values.put(ProgressColumn.CHAPTER_ID.toString(), "_");
                            values.put(ProgressColumn.TASK_ID.toString(), record.getString("task_id"));
                            values.put(ProgressColumn.IS_COMPLETED.toString(), record.getBoolean("is_completed") ? 1 : 0);
                            values.put(ProgressColumn.IS_UPLOADED.toString(), 1);
                            db.insertWithOnConflict("progress", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry ends the loop and reports failure through the returned
                    // flag; entries before it were already inserted inside this transaction.
                    success = false;
                    e.printStackTrace();
                }

                return success;
            }
        });

        // Runs after the transaction call returns, so the count reads the merged rows.
        updatePercentage(publication);
    }

    /**
     * Push/Pull data with the Server
     *
     * @param publication Object
     */
    public static void syncPublication(PublicationManifest publication) {
        // Hands the whole exchange to TrackingSync, passing false as its flag.
        TrackingSync.syncModule(publication, false);
    }

    /**
     * Get pending Progress Upload records
     *
     * @param publication Object
     * @return List of Pending Records
     */
    public static List<ProgressRecord> getPendingUploads(PublicationManifest publication) {
        List<ProgressRecord> result = new ArrayList<>();
        // Only rows whose upload flag is still 0 are selected; rows readRecord cannot read are
        // left out of the list but stay in the table.
        String statement = buildSelectQuery() + " WHERE " + ProgressColumn.PUBLICATION_CODE + " = ? " +
            " AND " + ProgressColumn.IS_UPLOADED + "= 0";

        String[] statementArgs = new String[]{publication.publicationCode};
        Cursor cursor = getDatabase().query(statement, statementArgs);

        try {
            while (cursor.moveToNext()) {
                ProgressRecord record = readRecord(publication, cursor);
                if (record != null) {
                    result.add(record);
                }
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Provides singleton access to Database
     */
    private static Database getDatabase() {
        // Creates the handle on the first call and returns that same instance on every later call.
        if (database == null) {
            database = new Database();
        }
        return database;
    }

    /**
     * Build a simple Select All query using the ProgressColumns
     *
     * @return String
     */
    private static String buildSelectQuery() {
        String columnExpression = "";
        for (String c : columns) {
            columnExpression += c + ",";
        }
        // Strips the trailing comma, giving SELECT
        // _id,publication_code,chapter_id,page_id,task_id,is_completed,is_uploaded,created FROM
        // progress.
        columnExpression = columnExpression.replaceAll(",$", "");
        return String.format("SELECT %s FROM %s", columnExpression, "progress");
    }

    /**
     * Create Random Progress Seed Data
     *
     * @param publication PublicationManifest
     */
    public static void seedRandomProgress(PublicationManifest publication) {
        Random numberGen = new Random();
        // Seeding, like recording, applies only when progressGranularity is 2.
        if (publication.progressGranularity == 2) {
            for (Chapter chapter : Collections.unmodifiableList(publication.chapters)) {
                // The random bound is drawn again on every iteration
                for (int i = 0; chapter.tasks.size() > 0 && i < numberGen.nextInt(chapter.tasks.size() + 1); i++) {
                    ContentValues values = new ContentValues();
                    values.put(ProgressColumn.PUBLICATION_CODE.toString(), publication.publicationCode);
                    values.put(ProgressColumn.CHAPTER_ID.toString(), chapter.title);
                    // Inserts the first i tasks of each chapter in list order; completion, upload
                    // flag and timestamp come from the column defaults, so seeded rows count as
                    // completed and pending upload.
                    values.put(ProgressColumn.TASK_ID.toString(), chapter.tasks.get(i).taskId);
                    getDatabase().insertAsync("progress", values);
                }
            }
        }
    }

    /**
     * Update Publication Progress Metric
     *
     * @param publication PublicationManifest
     */
    private static void updatePercentage(final PublicationManifest publication) {
        // Calculate completion progress in background thread
        if (publication.progressGranularity == 2) {
            // The count and the write to the publications table run in doInBackground, off the
            // calling thread; nothing uses the Boolean it returns.
            final class ProgressUpdateTask extends AsyncTask<Void, Integer, Boolean> {
                protected Boolean doInBackground(Void... nothing) {
                    // The denominator is the number of tasks in the manifest, not the number of
                    // rows; with zero tasks the work is skipped, which avoids dividing by zero.
                    int totalRecords = publication.tasksById.size();
                    if (totalRecords > 0) {
                        String sql = String.format("%s WHERE %s = ?", buildSelectQuery(), ProgressColumn.PUBLICATION_CODE.toString());
                        String[] selectArgs = new String[]{publication.publicationCode};
                        Cursor cursor = getDatabase().query(sql, selectArgs);
                        int completedRecords = 0;

                        try {
                            // Only readable rows marked completed count.
                            while (cursor.moveToNext()) {
                                ProgressRecord record = readRecord(publication, cursor);
                                if (record != null && record.completed) {
                                    completedRecords++;
                                }
                            }
                        } finally {
                            cursor.close();
                        }

                        // The result is truncated, not rounded: 3 completed out of 8 tasks gives
                        // 37.5 and is stored as 37.
                        float p = (float) completedRecords * 100 / (float) totalRecords;
                        int progressMetric = (int) p;

                        PublicationStore.Publication storedPublication = PublicationStore.getPublicationByCode(publication.publicationCode);
                        // If the publication has no stored row, the metric is dropped.
                        if (storedPublication != null) {
                            storedPublication.progressMetric = progressMetric;
                            PublicationStore.updatePublication(storedPublication);
                        }
                    }
                    return true;
                }
            }

            ProgressUpdateTask progressUpdateTask = new ProgressUpdateTask();
            progressUpdateTask.execute();
        }
    }

    /**
     * Publication code and chapter id of a recorded progress event
     */
    public final static class PendingProgressEvent {
        /**
         * Both fields are set once by the private constructor and have no accessors here.
         */
        private String publicationCode;
        private String chapterId;

        private PendingProgressEvent(String publicationCode, String chapterId) {
            this.publicationCode = publicationCode;
            this.chapterId = chapterId;
        }
    }

    /**
     * An in-memory representation of a progress record in persistent storage
     */
    public final static class ProgressRecord {
        public int rowId;
        public String publicationCode;
        public Page page;
        public Task task;
        public boolean completed;
        public boolean uploaded;
        /**
         * Seconds since the epoch, as written by the default of the created column.
         */
        public int created;

        public ProgressRecord(int rowId, String publicationCode, Page page, Task task, int completed, int uploaded, int created) {
            this.rowId = rowId;
            this.publicationCode = publicationCode;
            this.page = page;
            this.task = task;
            // Only the value 1 becomes true; the table's CHECK constraint keeps stored values at 0
            // or 1.
            this.completed = completed == 1;
            this.uploaded = uploaded == 1;
            this.created = created;
        }
    }

    /**
     * Declaration order matters: readRecord and deleteOrphans use ordinal() as the cursor column
     * index, matching the columns array.
     */
    public enum ProgressColumn {
        ID("_id"),
        PUBLICATION_CODE("publication_code"),
        CHAPTER_ID("chapter_id"),
        PAGE_ID("page_id"),
        TASK_ID("task_id"),
        IS_COMPLETED("is_completed"),
        IS_UPLOADED("is_uploaded"),
        CREATED("created");

        private String label;

        ProgressColumn(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            // Returns the SQL column name, so the constants can be joined directly into SQL text,
            // as createTable does.
            return this.label;
        }
    }
}
