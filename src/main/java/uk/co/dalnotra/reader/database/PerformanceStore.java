/*
 * Keeps quiz scores per publication in a SQLite "performance" table, with one row per publication
 * code and quiz id, and handles reads, local saves, server sync bookkeeping and migration from a
 * performance_v16 table. A local save upserts the row, adds one to unsynced_attempts and then
 * recomputes the publication's average percentage on a background task. applySync later subtracts
 * the attempts the server received and, once nothing is left unsynced, overwrites local rows with
 * the server's scores. Every read selects COLUMNS in enum order, so cursor positions equal
 * PerformanceColumn ordinals, which fromCursor and PerformanceSummary rely on. A lazily created
 * shared Database serves the read and transaction paths.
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
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.mobapi.TrackingSync;
import uk.co.dalnotra.reader.navigation.Registry;

public final class PerformanceStore {
    /**
     * Created on the first getDatabase call and reused afterwards, including from the background
     * task started by updateAverageScore.
     */
    private static Database sharedInstance;

    /**
     * Declaration order matters: cursor reads use ordinal() as the column index, so inserting a
     * constant mid-list shifts every index after it.
     */
    public enum PerformanceColumn {
        ID("_id"),
        PUBLICATION_CODE("publication_code"),
        QUIZ_ID("quiz_id"),
        SCORE("score"),
        MAX_SCORE("max_score"),
        UNSYNCED_ATTEMPTS("unsynced_attempts"),
        UPDATED("updated");

        private String label;

        PerformanceColumn(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * Same order as the enum, so index i in a cursor built from buildSelectQuery holds the column
     * of the i-th constant.
     */
    public static final String[] COLUMNS = new String[] {
        PerformanceColumn.ID.toString(),
        PerformanceColumn.PUBLICATION_CODE.toString(),
        PerformanceColumn.QUIZ_ID.toString(),
        PerformanceColumn.SCORE.toString(),
        PerformanceColumn.MAX_SCORE.toString(),
        PerformanceColumn.UNSYNCED_ATTEMPTS.toString(),
        PerformanceColumn.UPDATED.toString()
    };

    /**
     * One table row joined with the quiz's toggles from the manifest; fromCursor only builds it
     * for quizzes that are assessments or tracked.
     */
    public static final class PerformanceRecord {
        public long recordId;
        public String publicationCode;
        public String quizId;
        public int score;
        public int maxScore;
        public int unsyncedAttempts;
        /**
         * Seconds since the epoch when written by saveScore or the seeding code; null for rows
         * inserted from server data, which leave the column unset.
         */
        public Integer updated;
        public Chapter.Toggles quiz;

        public PerformanceRecord(long recordId, String publicationCode, String quizId,
                int score, int maxScore, int unsyncedAttempts, Integer updated, Chapter.Toggles quiz) {
            this.recordId = recordId;
            this.publicationCode = publicationCode;
            this.quizId = quizId;
            this.score = score;
            this.maxScore = maxScore;
            this.unsyncedAttempts = unsyncedAttempts;
            this.updated = updated;
            this.quiz = quiz;
        }
    }

    public static final class PerformanceSummary {
        public int count;
        public int score;
        public int maxScore;

        /**
         * The cursor must already be on a row; count is the row total of the whole cursor, while
         * score and maxScore come from the current row only.
         */
        public PerformanceSummary(Cursor cursor) {
            this.count = cursor.getCount();
            this.score = cursor.getInt(PerformanceColumn.SCORE.ordinal());
            this.maxScore = cursor.getInt(PerformanceColumn.MAX_SCORE.ordinal());
        }
    }

    /**
     * Returns a loader over every row of the manifest's publication; selection is always set here,
     * so the WHERE clause is always appended.
     */
    public static QueryLoader queryByPublication(PublicationManifest manifest) {
        String selection = String.format("%s = ?", PerformanceColumn.PUBLICATION_CODE.toString());
        String[] selectionArgs = new String[] {
            manifest.publicationCode
        };
        String query = selection != null ? buildSelectQuery() + " WHERE " + selection : buildSelectQuery();

        return getDatabase().queryLoader(query, selectionArgs);
    }

    /**
     * Returns null, rather than throwing, when the quiz id is absent from the manifest, when it
     * has no toggles, when it is neither assessment nor tracked, or when a cursor read throws;
     * removeStaleRecords treats that null as a reason to delete.
     */
    public static PerformanceRecord fromCursor(PublicationManifest manifest, Cursor cursor) {
        try {
            long recordId = cursor.getLong(PerformanceColumn.ID.ordinal());
            String publicationCode = cursor.getString(PerformanceColumn.PUBLICATION_CODE.ordinal());
            String quizId = cursor.getString(PerformanceColumn.QUIZ_ID.ordinal());
            int score = cursor.getInt(PerformanceColumn.SCORE.ordinal());
            int maxScore = cursor.getInt(PerformanceColumn.MAX_SCORE.ordinal());
            int unsyncedAttempts = cursor.getInt(PerformanceColumn.UNSYNCED_ATTEMPTS.ordinal());
            // getInt would turn SQL NULL into 0, so the NULL check keeps "never updated" apart
            // from a real timestamp of 0.
            Integer updated = null;
            if (!cursor.isNull(PerformanceColumn.UPDATED.ordinal())) {
                updated = cursor.getInt(PerformanceColumn.UPDATED.ordinal());
            }

            Chapter.Blob quiz = manifest.blobsByQuizId.get(quizId);
            if (quiz == null) {
                throw new PublicationManifest.NotFoundException();
            }

            Chapter.Toggles quizToggles = quiz.toggles;
            if (quizToggles == null || (!quizToggles.isAssessment && !quizToggles.isTracked)) {
                return null;
            }

            return new PerformanceRecord(recordId, publicationCode, quizId, score, maxScore,
                unsyncedAttempts, updated, quizToggles);
        } catch (NullPointerException | PublicationManifest.NotFoundException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * Reads the highest-_id row for this publication and quiz, or returns null if none exists;
     * given the UNIQUE constraint, at most one row matches.
     */
    public static PerformanceSummary findLatest(PublicationManifest manifest, String quizId) {
        String[] selectionArgs = new String[] {
            manifest.publicationCode,
            quizId
        };
        String selection = String.format("%s = ? AND %s = ?",
            PerformanceColumn.PUBLICATION_CODE.toString(),
            PerformanceColumn.QUIZ_ID.toString());
        String sortOrder = " ORDER BY " + PerformanceColumn.ID + " DESC";

        Cursor cursor = getDatabase().query(PerformanceStore.buildSelectQuery() + " WHERE " + selection +
            sortOrder,
            selectionArgs);
        // The summary copies its values in the constructor, so closing the cursor in finally, even
        // on the return path, is fine.
        try {
            if (cursor.moveToFirst()) {
                return new PerformanceSummary(cursor);
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * The UNIQUE pair is what turns INSERT OR REPLACE and CONFLICT_REPLACE elsewhere into one row
     * per quiz; in SQLite a replace deletes the old row and inserts a new one, so the row gets a
     * fresh _id.
     */
    public static void createTable(SQLiteDatabase db) {
        String createTable = new StringBuilder()
            .append("CREATE TABLE ").append("performance").append(" ( ")

            .append(PerformanceColumn.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
            .append(PerformanceColumn.PUBLICATION_CODE)
                .append(" TEXT NOT NULL, ")
            .append(PerformanceColumn.QUIZ_ID)
                .append(" TEXT NOT NULL, ")
            .append(PerformanceColumn.SCORE)
                .append(" INTEGER NOT NULL, ")
            .append(PerformanceColumn.MAX_SCORE)
                .append(" INTEGER NOT NULL, ")
            .append(PerformanceColumn.UNSYNCED_ATTEMPTS)
                .append(" INTEGER NOT NULL, ")
            .append(PerformanceColumn.UPDATED).append(" INTEGER NULL,")
            .append("UNIQUE(").append(PerformanceColumn.PUBLICATION_CODE).append(", ").append(PerformanceColumn.QUIZ_ID).append("));")
            .toString();

        db.execSQL(createTable);
    }

    /**
     * Takes the raw database so it can run inside a caller's open transaction or upgrade.
     */
    static void deleteByPublication(SQLiteDatabase db, String publicationCode) {
        db.delete("performance", String.format("%s = ?", PerformanceColumn.PUBLICATION_CODE.toString()),
            new String[] {
                publicationCode
            });
    }

    /**
     * For each chapter with a label, copies the latest v16 row for that chapter under the label as
     * quiz_id, counting its not-uploaded v16 rows as unsynced_attempts. Example: v16 ids 5, 7 and
     * 9 with is_uploaded 1, 0, 0 give last_record 9 and unsynced_attempts 2, with score, max_score
     * and created taken from row 9.
     */
    static void upgradeToVersion2(SQLiteDatabase db, PublicationManifest manifest) {
        if (hasVersion16Table(db)) {
            // Parameter 1 is the new quiz_id, 2 the publication code and 3 the v16 chapter_id. For
            // a chapter with no v16 rows, the aggregate subquery yields one row of NULLs, the join
            // matches nothing and no row is inserted.
            SQLiteStatement insert = db.compileStatement(
                "INSERT INTO performance (publication_code, quiz_id, score, max_score, unsynced_attempts, updated) " + ""
                + "SELECT publication_code, ?, score, max_score, unsynced_attempts, created FROM ("
                    + "SELECT sum(1 - is_uploaded) AS unsynced_attempts, max(_id) AS last_record FROM performance_v16 "
                    + "WHERE publication_code = ? AND chapter_id = ?) "
                    + "performance_lr INNER JOIN performance_v16 AS performance_scores "
                    + "ON (performance_lr.last_record = performance_scores._id);");

            for (Chapter chapter: Collections.unmodifiableList(manifest.chapters)) {
                if (chapter.label != null) {
                    insert.bindString(1, chapter.label);
                    insert.bindString(2, manifest.publicationCode);
                    insert.bindString(3, chapter.title);

                    // Plain INSERT, so if the quiz already has a row in performance the UNIQUE
                    // constraint fails and throws.
                    insert.executeInsert();
                }
            }

            // Only this publication's old rows are removed; other publications keep theirs until
            // their own upgrade runs.
            db.delete("performance_v16", "publication_code = ?", new String[] {
                manifest.publicationCode
            });

            SQLiteStatement recordCount = db.compileStatement("SELECT COUNT(*) FROM performance_v16");
            // The old table is dropped only after the last publication has been migrated out of
            // it.
            if (recordCount.simpleQueryForLong() == 0) {
                db.execSQL("DROP TABLE performance_v16");
            }
        }
    }

    /**
     * The COALESCE subquery reads the existing row before the replace, so unsynced_attempts
     * becomes old value + 1, or 1 for a first attempt. Example: a quiz at 2 unsynced attempts goes
     * to 3, and the old score is overwritten, not kept.
     */
    public static void saveScore(BearPublicationActivity activity, String quizId, int score, int maxScore) {
        PublicationManifest manifest = activity.navigator;
        String query = "INSERT OR REPLACE INTO performance (" +
            PerformanceColumn.PUBLICATION_CODE + ", " +
            PerformanceColumn.QUIZ_ID + ", " +
            PerformanceColumn.SCORE + ", " +
            PerformanceColumn.MAX_SCORE + ", " +
            PerformanceColumn.UNSYNCED_ATTEMPTS + ", " +
            PerformanceColumn.UPDATED + ") "
            + "VALUES (?, ?, ?, ?, "
                + "COALESCE((" +
                    "SELECT " + PerformanceColumn.UNSYNCED_ATTEMPTS + " + 1 " +
                    "FROM performance WHERE " + PerformanceColumn.PUBLICATION_CODE + " = ? AND " + PerformanceColumn.QUIZ_ID + " = ?), 1), ?) ";

        // The publication code and quiz id appear twice because the VALUES list and the COALESCE
        // subquery each have their own placeholders.
        Object[] bindArgs = new Object[] {
            manifest.publicationCode,
            quizId,
            score,
            maxScore,
            manifest.publicationCode,
            quizId,
            (int)(System.currentTimeMillis() / 1000)
        };
        Database database = getDatabase();
        DatabaseProvider.getInstance().getWritableDatabase().execSQL(query, bindArgs);
        // Called after the write so anything that re-queries on this notice sees the new row.
        database.notifyChanged();

        // Runs asynchronously, so the publication's metric may still be stale when saveScore
        // returns.
        updateAverageScore(manifest);
        new Registry();
    }

    /**
     * Runs as one transaction: subtract what was sent, record the sync number, then take server
     * scores only when no local attempts are left.
     */
    public static void applySync(final PublicationManifest manifest,
            final List<PerformanceRecord> sent, final int syncNumber, final JSONArray newPerformance) {

        Database database = getDatabase();
        database.runTransaction(new DatabaseProvider.DatabaseTransaction() {
            @Override
            public final boolean execute(SQLiteDatabase db) {
                // MAX(0, …) keeps attempts saved during the sync. Example: 5 unsynced, of which 3
                // were sent, leaves 2; a stale higher sent count floors at 0 instead of going
                // negative.
                SQLiteStatement adjustUnsynced = db.compileStatement(String.format("UPDATE %s SET %s = MAX(0, %s - ?) WHERE %s = ? AND %s = ?",
                    "performance",
                    PerformanceColumn.UNSYNCED_ATTEMPTS.toString(),
                    PerformanceColumn.UNSYNCED_ATTEMPTS.toString(),
                    PerformanceColumn.PUBLICATION_CODE.toString(),
                    PerformanceColumn.QUIZ_ID.toString()));
                if (sent != null) {
                    for (PerformanceRecord performance : sent) {
                        // Each sent record's unsyncedAttempts is the amount subtracted, so
                        // getUnsynced output passed back as sent clears exactly what was read.
                        adjustUnsynced.bindLong(1, performance.unsyncedAttempts);
                        adjustUnsynced.bindString(2, performance.publicationCode);
                        adjustUnsynced.bindString(3, performance.quizId);

                        adjustUnsynced.executeUpdateDelete();
                    }
                }

                SQLiteStatement hasUnsynced = db.compileStatement(String.format("SELECT sum(%s) FROM %s WHERE %s = ?",
                    PerformanceColumn.UNSYNCED_ATTEMPTS.toString(),
                    "performance",
                    PerformanceColumn.PUBLICATION_CODE.toString()));
                hasUnsynced.bindString(1, manifest.publicationCode);
                boolean hasRemaining = hasUnsynced.simpleQueryForLong() > 0;
                boolean hasServerData = newPerformance != null;

                // The sync number is stored unless the server sent data while local attempts
                // remain; -1 means no number is stored at all.
                if ((!hasRemaining || !hasServerData) && syncNumber != -1) {
                    SQLiteStatement updateSync = db.compileStatement(String.format("UPDATE %s SET %s = ? WHERE %s = ?",
                        "publications",
                        PublicationStore.PublicationColumn.PERFORMANCE_SYNC_NUM.toString(),
                        PublicationStore.PublicationColumn.CODE.toString()));
                    updateSync.bindLong(1, syncNumber);
                    updateSync.bindString(2, manifest.publicationCode);
                    updateSync.execute();
                }

                // Server data is skipped whenever local attempts are still pending, so unsent
                // local scores are not overwritten by server rows.
                if (hasServerData && !hasRemaining) {
                    try {
                        for (int i = 0; i < newPerformance.length(); i++) {
                            JSONObject performance = newPerformance.getJSONObject(i);

                            ContentValues contentValues = new ContentValues();
                            contentValues.put(PerformanceColumn.PUBLICATION_CODE.toString(), manifest.publicationCode);
                            contentValues.put(PerformanceColumn.QUIZ_ID.toString(), performance.getString("quiz_id"));
                            // Score strings land in INTEGER columns, where SQLite's type affinity
                            // stores numeric text as integers.
                            contentValues.put(PerformanceColumn.SCORE.toString(), performance.getString("score"));
                            contentValues.put(PerformanceColumn.MAX_SCORE.toString(), performance.getString("max_score"));
                            // UPDATED is not put, so server-sourced rows have a NULL timestamp.
                            contentValues.put(PerformanceColumn.UNSYNCED_ATTEMPTS.toString(), 0);

                            // Replaces the row with the same publication and quiz; local rows for
                            // quizzes missing from the JSON stay as they were.
                            db.insertWithOnConflict("performance", null, contentValues,
                                SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    } catch (JSONException e) {
                        // A malformed entry stops the loop with earlier entries already written
                        // and makes the transaction callback return false.
                        e.printStackTrace();
                        return false;
                    }
                }

                return true;
            }
        });
        // Recomputed whatever the transaction callback returned.
        updateAverageScore(manifest);
    }

    /**
     * Deletes rows for this publication whose quiz fromCursor rejects. The ids are collected first
     * and deleted after the cursor closes, so the loop never deletes rows it is still reading.
     */
    static void removeStaleRecords(SQLiteDatabase db, PublicationManifest manifest) {
        String selection = String.format("%s = ?", PerformanceColumn.PUBLICATION_CODE.toString());
        String[] selectionArgs = new String[] {
            manifest.publicationCode
        };

        List<Integer> staleIds = new ArrayList<>();

        Cursor cursor = db.query("performance", COLUMNS, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            if (PerformanceStore.fromCursor(manifest, cursor) == null) {
                staleIds.add(cursor.getInt(PerformanceColumn.ID.ordinal()));
            }
        }
        cursor.close();

        SQLiteStatement delete = db.compileStatement(String.format("DELETE FROM %s WHERE %s = ?",
            "performance",
            PerformanceColumn.ID.toString()));
        for (Integer id :staleIds) {
            delete.bindLong(1, id);
            delete.executeUpdateDelete();
        }
        delete.close();
    }

    public static void reloadFromServer(final PublicationManifest manifest) {
        TrackingSync.syncModule(manifest, false);
    }

    /**
     * True when sqlite_master lists a table named performance_v16.
     */
    private static boolean hasVersion16Table(SQLiteDatabase db) {
        Cursor c = db.query("sqlite_master", null,
            "type='table' AND name='performance_v16'", null, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                return true;
            }
        } finally {
            c.close();
        }

        return false;
    }

    /**
     * Returns rows with pending attempts, lowest _id first. Rows that fromCursor rejects are
     * skipped here but not deleted.
     */
    public static List<PerformanceRecord> getUnsynced(PublicationManifest manifest) {
        List<PerformanceRecord> records = new ArrayList<>();

        String selection =
            PerformanceColumn.PUBLICATION_CODE + " = ? " +
            " AND " + PerformanceColumn.UNSYNCED_ATTEMPTS + " > 0";
        String sortOrder = " ORDER BY " + PerformanceColumn.ID;

        String[] selectionArgs = new String[] {
            manifest.publicationCode
        };

        Cursor cursor = getDatabase().query(buildSelectQuery() + " WHERE " + selection + sortOrder, selectionArgs);
        try {
            while (cursor.moveToNext()) {
                PerformanceRecord record = PerformanceStore.fromCursor(manifest, cursor);
                if (record != null) {
                    records.add(record);
                }
            }
        } finally {
            cursor.close();
        }

        return records;
    }

    private static Database getDatabase() {
        if (sharedInstance == null) {
            sharedInstance = new Database();
        }

        return sharedInstance;
    }

    /**
     * Joins COLUMNS with commas and strips the trailing one, giving "SELECT
     * _id,publication_code,…,updated FROM performance".
     */
    private static String buildSelectQuery() {
        String columns = "";
        for (String column : COLUMNS) {
            columns += column + ",";
        }

        columns = columns.replaceAll(",$", "");
        return String.format("SELECT %s FROM %s", columns, "performance");
    }

    // Stores a random score out of 100 for about three in four visible or enabled quizzes.
    public static void seedRandomScores(final PublicationManifest manifest) {
        Database database =  getDatabase();
        database.runTransaction(new DatabaseProvider.DatabaseTransaction() {
            @Override
            public final boolean execute(SQLiteDatabase db) {
                Random random = new Random();

                // Same upsert as saveScore, so each seeded score also counts as one unsynced
                // attempt.
                String query = "INSERT OR REPLACE INTO performance (" +
                    PerformanceColumn.PUBLICATION_CODE + ", " +
                    PerformanceColumn.QUIZ_ID + ", " +
                    PerformanceColumn.SCORE + ", " +
                    PerformanceColumn.MAX_SCORE + ", " +
                    PerformanceColumn.UNSYNCED_ATTEMPTS + ", " +
                    PerformanceColumn.UPDATED + ") "
                    + "VALUES (?, ?, ?, ?, "
                        + "COALESCE((" +
                            "SELECT " + PerformanceColumn.UNSYNCED_ATTEMPTS + " + 1 " +
                            "FROM performance WHERE " + PerformanceColumn.PUBLICATION_CODE + " = ? AND " + PerformanceColumn.QUIZ_ID + " = ?), 1), ?) ";
                SQLiteStatement insert = db.compileStatement(query);

                for (Chapter chapter : Collections.unmodifiableList(manifest.chapters)) {
                    for (Chapter.Blob layout : chapter.blobs) {
                        if (layout.toggles == null || (!layout.toggles.isTracked && !layout.toggles.isAssessment)) {
                            continue;
                        }

                        // nextInt(4) is 0 one time in four, which is the share of quizzes skipped.
                        if (random.nextInt(4) == 0) {
                            continue;
                        }

                        insert.bindString(1, manifest.publicationCode);
                        insert.bindString(2, layout.toggles.quizId);
                        // nextInt(101) gives 0 to 100 inclusive, scored against a fixed maximum of
                        // 100.
                        insert.bindLong(3, random.nextInt(100 + 1));
                        insert.bindLong(4, 100);
                        insert.bindString(5, manifest.publicationCode);
                        insert.bindString(6, layout.toggles.quizId);
                        insert.bindLong(7, (long)(System.currentTimeMillis() / 1000));

                        insert.executeInsert();
                    }
                }

                // Unlike saveScore, this neither notifies the database nor recomputes the average.
                return true;
            }
        });
    }

    /**
     * Averages, over chapters with a label, the percentage of the quiz whose id equals that label,
     * then stores the truncated result as the publication's performanceMetric.
     */
    private static void updateAverageScore(final PublicationManifest manifest) {
        class AverageScoreTask extends AsyncTask<Void, Void, Boolean> {
            @Override
            protected final Boolean doInBackground(Void[] params) {
                int currentScore = 0;
                float percentSum = 0;

                for (Chapter chapter : Collections.unmodifiableList(manifest.chapters)) {
                    if (chapter.label == null) {
                        continue;
                    }

                    String[] selectionArgs = new String[] {
                        manifest.publicationCode,
                        chapter.label
                    };
                    String selection = String.format("%s = ? AND %s = ?",
                        PerformanceColumn.PUBLICATION_CODE.toString(),
                        PerformanceColumn.QUIZ_ID.toString());
                    // With the UNIQUE pair there is at most one row anyway; the order and limit
                    // just pick the newest if that ever changes.
                    String sortOrder = " ORDER BY " + PerformanceColumn.ID + " DESC";

                    Cursor cursor = getDatabase().query(PerformanceStore.buildSelectQuery() +
                        " WHERE " + selection +
                        sortOrder +
                        " LIMIT 1",
                        selectionArgs);
                    try {
                        PerformanceRecord performance;
                        // A quiz that fromCursor rejects (hidden and disabled, or gone) is not scored.
                        if (cursor.moveToNext() && (performance = fromCursor(manifest, cursor)) != null) {
                            currentScore++;

                            // Float division, so a maxScore of 0 gives Infinity or NaN rather than
                            // throwing.
                            percentSum += 100f * performance.score / performance.maxScore;
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // With no scored quizzes the stored metric is left unchanged rather than set to 0.
                if (currentScore > 0) {
                    // The cast applies to percentSum before the integer division. Example: 8/10
                    // and 1/3 give 80 + 33.33 = 113.33, then 113 / 2 = 56.
                    currentScore = (int) percentSum / currentScore;

                    PublicationStore.Publication publication = PublicationStore.getPublicationByCode(manifest.publicationCode);
                    if (publication != null) {
                        publication.performanceMetric = currentScore;
                        PublicationStore.updatePublication(publication);
                    }
                }

                return true;
            }
        }

        // execute returns at once; the database read and the publication update happen on
        // AsyncTask's background thread.
        AverageScoreTask task = new AverageScoreTask();
        task.execute();
    }

}
