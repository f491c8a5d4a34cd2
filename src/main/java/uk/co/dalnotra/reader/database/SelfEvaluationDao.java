/*
 * Stores a learner's 1–5 ratings of numbered self-evaluation statements per publication and
 * chapter in the self_evaluation table, and reconciles them with server sync results. saveRating
 * writes a row marked not uploaded, and findPendingUpload hands those rows to the sync code.
 * applySync then marks the sent rows uploaded and, when nothing is still pending, writes the
 * server's ratings and sync number. Reads go through buildSelectQuery and readRow, which rely on
 * the columns array and the enum sharing one order so that each constant's ordinal is its cursor
 * index. createTable, deleteForPublication and deleteInvalid work on a SQLiteDatabase the caller
 * passes in, while the saving, syncing and finding methods use one lazily created Database held by
 * this class.
 */
package uk.co.dalnotra.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationHost;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.DatabaseProvider.DatabaseTransaction;
import uk.co.dalnotra.reader.mobapi.TrackingSync;
import uk.co.dalnotra.reader.navigation.Registry;

public final class SelfEvaluationDao {

    /**
     * Column names of self_evaluation, where toString gives the SQL name. Declaration order must
     * stay the same as the columns array, because readRow uses ordinal() as the cursor column
     * index.
     */
    public enum SelfEvaluationColumn {
        ID("_id"), PUBLICATION_CODE("publication_code"), CHAPTER_ID("chapter_id"), STATEMENT_NUMBER("statement_number"),
        RATING("rating"), IS_UPLOADED("is_uploaded"), CREATED("created"), UPDATED("updated");

        private String label;

        SelfEvaluationColumn(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }

    /**
     * One row as read back. The chapter and scale are objects looked up in the manifest, and
     * uploaded is true only when the stored flag is exactly 1.
     */
    public static final class SelfEvaluation {

        public long id;
        public String publicationCode;
        public Chapter chapter;
        public int statementNumber;
        public int rating;
        public boolean uploaded;
        public int created;
        /**
         * Null when the row has no updated time; otherwise seconds since the epoch as written by
         * saveRating.
         */
        public Integer updated;
        public PublicationManifest.SelfEvaluationScale scale;

        public SelfEvaluation(long id, String publicationCode, Chapter chapter, int statementNumber, int rating, int uploaded, int created, Integer updated, PublicationManifest.SelfEvaluationScale scale) {
            this.id = id;
            this.publicationCode = publicationCode;
            this.chapter = chapter;
            this.statementNumber = statementNumber;
            this.rating = rating;
            this.uploaded = uploaded == 1;
            this.created = created;
            this.updated = updated;
            this.scale = scale;
        }
    }

    /**
     * Select list in enum order; buildSelectQuery joins it so each column's position equals its
     * enum ordinal.
     */
    public static final String[] columns = new String[] {
            SelfEvaluationColumn.ID.toString(),
            SelfEvaluationColumn.PUBLICATION_CODE.toString(),
            SelfEvaluationColumn.CHAPTER_ID.toString(),
            SelfEvaluationColumn.STATEMENT_NUMBER.toString(),
            SelfEvaluationColumn.RATING.toString(),
            SelfEvaluationColumn.IS_UPLOADED.toString(),
            SelfEvaluationColumn.CREATED.toString(),
            SelfEvaluationColumn.UPDATED.toString()
    };

    private static Database databaseHelper;

    /**
     * Creates the Database on the first call and returns the same instance afterwards.
     */
    private static Database getDatabaseHelper() {
        if(databaseHelper == null) {
            databaseHelper = new Database();
        }

        return databaseHelper;
    }

    /**
     * The UNIQUE key on publication, chapter and statement gives each statement one rating. The
     * CHECKs keep statement_number at 1 or more, rating in 1–5 and is_uploaded at 0 or 1, and
     * created defaults to the insert time in epoch seconds.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE self_evaluation ( "
                        + SelfEvaluationColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + SelfEvaluationColumn.PUBLICATION_CODE + " TEXT NOT NULL, "
                        + SelfEvaluationColumn.CHAPTER_ID + " TEXT NOT NULL, "
                        + SelfEvaluationColumn.STATEMENT_NUMBER + " INTEGER NOT NULL CHECK ("
                        + SelfEvaluationColumn.STATEMENT_NUMBER + " > 0), "
                        + SelfEvaluationColumn.RATING + " INTEGER NOT NULL CHECK ("
                        + SelfEvaluationColumn.RATING + " > 0 AND " + SelfEvaluationColumn.RATING + " < 6), "
                        + SelfEvaluationColumn.IS_UPLOADED + " INTEGER NOT NULL CHECK ("
                        + SelfEvaluationColumn.IS_UPLOADED + " IN (0, 1)) DEFAULT 0, "
                        + SelfEvaluationColumn.CREATED + " INTEGER NOT NULL DEFAULT (strftime('%s','now')),"
                        + SelfEvaluationColumn.UPDATED + " INTEGER NULL,"
                        + "UNIQUE(" + SelfEvaluationColumn.PUBLICATION_CODE + ", "
                        + SelfEvaluationColumn.CHAPTER_ID + ", " + SelfEvaluationColumn.STATEMENT_NUMBER + ")"
                + ");"
        );
    }

    /**
     * Removes every rating of one publication through the caller's database handle.
     */
    static void deleteForPublication(SQLiteDatabase db, String code) {
        db.delete("self_evaluation", String.format("%s = ?", SelfEvaluationColumn.PUBLICATION_CODE.toString()),
                new String[]{code});
    }

    /**
     * Deletes this publication's rows that readRow cannot turn into a SelfEvaluation, such as a
     * statement number with no scale in the manifest.
     */
    static void deleteInvalid(SQLiteDatabase db, PublicationManifest pubManifest) {

        List<Integer> toBeDeleted = new ArrayList<Integer>();
        Cursor cursor = db.query("self_evaluation",
                columns,
                String.format("%s = ?", SelfEvaluationColumn.PUBLICATION_CODE.toString()),
                new String[]{pubManifest.publicationCode}, null, null, null);

        while(cursor.moveToNext()) {
            SelfEvaluation selfEvaluation = readRow(pubManifest, cursor);

            if(selfEvaluation == null) {
                toBeDeleted.add(cursor.getInt(SelfEvaluationColumn.ID.ordinal()));
            }
        }
        cursor.close();

        // Ids are gathered first and deleted only after the cursor is closed, so the table is not
        // changed while it is being read. One compiled statement is rebound and run for each id.
        SQLiteStatement st = db.compileStatement(
                String.format("DELETE FROM %s WHERE %s = ?",
                        "self_evaluation", SelfEvaluationColumn.ID.toString())
        );
        for(Integer id : toBeDeleted) {
            st.bindLong(1, id);
            st.executeUpdateDelete();
        }
        st.close();
    }

    /**
     * Inserts or replaces the rating for this publication, chapter and statement, marked not
     * uploaded so findPendingUpload returns it. With CONFLICT_REPLACE, SQLite deletes the old row
     * and inserts a new one, so the row gets a new _id and created resets to now. updated is the
     * time in whole seconds, e.g. 12345678 ms becomes 12345.
     */
    public static void saveRating(PublicationHost host, Chapter chapter, int statementNumber, int rating) {
        ContentValues values = new ContentValues();
        values.put(SelfEvaluationColumn.PUBLICATION_CODE.toString(), host.getNavigator().publicationCode);
        values.put(SelfEvaluationColumn.CHAPTER_ID.toString(), chapter.title);
        values.put(SelfEvaluationColumn.STATEMENT_NUMBER.toString(), statementNumber);
        values.put(SelfEvaluationColumn.RATING.toString(), rating);
        values.put(SelfEvaluationColumn.IS_UPLOADED.toString(), 0);
        values.put(SelfEvaluationColumn.UPDATED.toString(), (int) (System.currentTimeMillis() / 1000));
        getDatabaseHelper().insertWithConflict("self_evaluation", values, SQLiteDatabase.CONFLICT_REPLACE);

        new Registry();
    }

    /**
     * Starts a sync of this publication through TrackingSync.syncModule, passing false; no table
     * is touched here.
     */
    public static void refreshPublication(PublicationManifest publicationManifest) {
        TrackingSync.syncModule(publicationManifest, false);
    }

    /**
     * Applies a sync result in one runTransaction call. sentEvaluations are marked uploaded first,
     * and then the pending count decides whether syncNumber and newEvaluations are stored.
     * Example: with one row still pending, syncNumber 8 is stored only if newEvaluations is null,
     * and the server ratings are skipped either way.
     */
    public static void applySync(final PublicationManifest pubManifest, final List<SelfEvaluation> sentEvaluations, final int syncNumber, final JSONArray newEvaluations) {
        getDatabaseHelper().runTransaction(new DatabaseTransaction() {
            @Override
            public boolean execute(SQLiteDatabase db) {
                String selection = String.format("%s = ?", SelfEvaluationColumn.ID.toString());

                // If any local ratings were successfully sent to the server, update their uploaded status
                if (sentEvaluations != null) {
                    for (SelfEvaluation evaluation : sentEvaluations) {
                        String[] args = new String[]{
                                String.valueOf(evaluation.id)
                        };
                        ContentValues values = new ContentValues();
                        values.put(SelfEvaluationColumn.IS_UPLOADED.toString(), 1);
                        db.update("self_evaluation", values, selection, args);
                    }
                }

                // Counts this publication's rows whose is_uploaded is 0. Rows not in
                // sentEvaluations, such as ratings saved while the upload was running, keep the
                // count above zero and so hold back the server data.
                SQLiteStatement hasPendingCompiled = db.compileStatement(String.format("SELECT count(*) FROM %s WHERE %s = ? AND NOT %s", "self_evaluation",
                        SelfEvaluationColumn.PUBLICATION_CODE.toString(),
                        SelfEvaluationColumn.IS_UPLOADED.toString()));
                hasPendingCompiled.bindString(1, pubManifest.publicationCode);
                boolean hasPending = hasPendingCompiled.simpleQueryForLong() > 0;
                hasPendingCompiled.close();

                // Local changes take precedence: server data is only applied when nothing is pending.
                // The sync number is stored unless there are both pending ratings and server data
                boolean hasServerData = newEvaluations != null;
                // A sync number of -1 never updates the stored sync number. Otherwise it is written
                // when nothing is pending, or when the server sent no ratings at all.
                if ((!hasPending || !hasServerData) && syncNumber != -1) {
                    SQLiteStatement st = db.compileStatement(
                            String.format("UPDATE %s SET %s = ? WHERE %s = ?",
                                    "publications", PublicationStore.PublicationColumn.SELF_EVALUATION_SYNC_NUM.toString(),
                                    PublicationStore.PublicationColumn.CODE.toString())
                    );
                    st.bindLong(1, syncNumber);
                    st.bindString(2, pubManifest.publicationCode);
                    st.execute();
                    st.close();
                }

                // Replace local rows with the ratings from the server
                if (hasServerData && !hasPending) {
                    // Numbers arrive as strings and are bound as text; SQLite's INTEGER affinity
                    // stores them as integers, so the CHECKs still apply. Each row replaces the
                    // local one with the same chapter and statement, gets created as now and
                    // updated as null, and is marked uploaded so it is not sent back.
                    try {
                        for (int i = 0; i < newEvaluations.length(); i++) {
                            JSONObject obj = newEvaluations.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put(SelfEvaluationColumn.PUBLICATION_CODE.toString(), pubManifest.publicationCode);
                            values.put(SelfEvaluationColumn.CHAPTER_ID.toString(), obj.getString("chapter_id"));
                            values.put(SelfEvaluationColumn.STATEMENT_NUMBER.toString(), obj.getString("statement_number"));
                            values.put(SelfEvaluationColumn.RATING.toString(), obj.getString("rating"));
                            values.put(SelfEvaluationColumn.IS_UPLOADED.toString(), 1);
                            db.insertWithOnConflict("self_evaluation", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    } catch (JSONException e) {
                        // A malformed entry stops the loop and returns false to runTransaction;
                        // entries before it have already been inserted in this transaction.
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Builds the SELECT over all columns. The loop leaves a trailing comma that the regex strips,
     * giving 'SELECT _id,publication_code,...,updated FROM self_evaluation'.
     */
    private static String buildSelectQuery() {
        String cols = "";

        for(String col : columns) {
            cols += col + ",";
        }

        return String.format("SELECT %s FROM %s", cols.replaceAll(",$", ""),
                "self_evaluation");
    }

    /**
     * Returns this publication's ratings not yet uploaded, for sending to the server; rows that
     * readRow rejects are left out.
     */
    public static List<SelfEvaluation> findPendingUpload(PublicationManifest pubManifest) {
        List<SelfEvaluation> pendingUpload = new ArrayList<SelfEvaluation>();

        String searchSql = buildSelectQuery() + " WHERE " + SelfEvaluationColumn.PUBLICATION_CODE
                + " = ?  AND " + SelfEvaluationColumn.IS_UPLOADED + "= 0";

        String[] values = new String[]{
                pubManifest.publicationCode
        };
        Cursor cursor = getDatabaseHelper().query(searchSql, values);
        try {
            while (cursor.moveToNext()) {
                SelfEvaluation sv = readRow(pubManifest, cursor);

                if (sv != null) {
                    pendingUpload.add(sv);
                }
            }
        } finally {
            cursor.close();
        }

        return pendingUpload;
    }

    /**
     * Returns the ratings stored under this chapter's title. Unlike findPendingUpload, it adds
     * readRow's result unchecked, so the list can hold null for a row that readRow rejects.
     */
    public static List<SelfEvaluation> findForChapter(PublicationManifest pubManifest, Chapter chapter) {
        String searchSql = String.format("%s = ? AND %s = ?", SelfEvaluationColumn.PUBLICATION_CODE.toString(),
                SelfEvaluationColumn.CHAPTER_ID.toString());

        String[] values = new String[]{
                pubManifest.publicationCode,
                chapter.title
        };
        List<SelfEvaluation> selfEvaluations = new ArrayList<>();

        Cursor cursor = getDatabaseHelper().query(buildSelectQuery() + " WHERE " + searchSql, values);
            try {
                while (cursor.moveToNext()) {
                    SelfEvaluation se = readRow(pubManifest, cursor);
                    selfEvaluations.add(se);
                }
            } finally {
                cursor.close();
            }

        return selfEvaluations;
    }

    /**
     * Maps the cursor's current row, indexing columns by enum ordinal, and looks up the chapter
     * and the statement's scale in the manifest. Any NullPointerException, IllegalStateException
     * or NotFoundException raised while doing so yields null instead of a row. A statement number
     * missing from selfEvaluationScales is turned into NotFoundException so it takes the same
     * path.
     */
    private static SelfEvaluation readRow(PublicationManifest pubManifest, Cursor cursor) {
        SelfEvaluation se = null;
        try {
            long id = cursor.getLong(SelfEvaluationColumn.ID.ordinal());
            int created = cursor.getInt(SelfEvaluationColumn.CREATED.ordinal());
            String publicationCode = cursor.getString(SelfEvaluationColumn.PUBLICATION_CODE.ordinal());
            Chapter chapter = pubManifest.getChapterById(cursor.getString(SelfEvaluationColumn.CHAPTER_ID.ordinal()));
            int statementNumber = cursor.getInt(SelfEvaluationColumn.STATEMENT_NUMBER.ordinal());
            int rating = cursor.getInt(SelfEvaluationColumn.RATING.ordinal());
            int uploaded = cursor.getInt(SelfEvaluationColumn.IS_UPLOADED.ordinal());
            // UPDATED is read only when it is not NULL, so a missing time stays null rather than
            // becoming a number.
            Integer updated = !cursor.isNull(SelfEvaluationColumn.UPDATED.ordinal()) ? cursor.getInt(SelfEvaluationColumn.UPDATED.ordinal()) : null;

            PublicationManifest.SelfEvaluationScale scale = pubManifest.selfEvaluationScales.get(statementNumber);
            if (scale == null) {
                throw new PublicationManifest.NotFoundException();
            }

            se = new SelfEvaluation(id, publicationCode, chapter, statementNumber, rating, uploaded, created, updated, scale);
        } catch (NullPointerException | IllegalStateException | PublicationManifest.NotFoundException e) {}
        return se;
    }
}
