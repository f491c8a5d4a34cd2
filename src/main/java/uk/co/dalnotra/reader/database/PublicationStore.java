package uk.co.dalnotra.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import support.data.content.loader.QueryLoader;

public final class PublicationStore {
    public static final String[] columnNames;
    private static Database dbManager = null;

    /**
     * Declaration order is significant: readPublication uses ordinal() as the cursor column index,
     * and columnNames and the CREATE TABLE statement list the columns in this same order.
     */
    public enum PublicationColumn {
        ID("_id"),
        CODE("code"),
        TITLE("title"),
        SUBTITLE("subtitle"),
        DESCRIPTION("description"),
        VERSION("version"),
        SERVER_VERSION("server_version"),
        DOWNLOAD_ID("download_id"),
        DOWNLOAD_STATUS("download_status"),
        PROGRESS_METRIC("progress_metric"),
        PERFORMANCE_METRIC("performance_metric"),
        PURCHASE_ID("purchase_id"),
        PRICE("price"),
        PURCHASE_STATUS("purchase_status"),
        LONG_DESCRIPTION("long_description"),
        PROGRESS_SYNC_NUM("progress_sync_num"),
        PERFORMANCE_SYNC_NUM("performance_sync_num"),
        SELF_EVALUATION_SYNC_NUM("self_evaluation_sync_num"),
        SORT_TITLE("sort_title"),
        TEXT_SYNC_NUM("text_sync_num"),
        HAS_CONVERTED_STORED_TEXT("has_converted_stored_text"),
        NOTE_SYNC_NUM("note_sync_num");

        private String sqlName;

        /**
         * Constructor for PublicationColumn.
         *
         * @param sqlName the SQL column name.
         */
        PublicationColumn(final String sqlName) {
            this.sqlName = sqlName;
        }

        @Override
        public final String toString() {
            return this.sqlName;
        }
    }

    static {
        // Must stay in enum order. buildSelectAllQuery uses this array, so the cursor column at
        // index N is the enum constant with ordinal N.
        columnNames = new String[] {
                PublicationColumn.ID.toString(),
                PublicationColumn.CODE.toString(),
                PublicationColumn.TITLE.toString(),
                PublicationColumn.SUBTITLE.toString(),
                PublicationColumn.DESCRIPTION.toString(),
                PublicationColumn.VERSION.toString(),
                PublicationColumn.SERVER_VERSION.toString(),
                PublicationColumn.DOWNLOAD_ID.toString(),
                PublicationColumn.DOWNLOAD_STATUS.toString(),
                PublicationColumn.PROGRESS_METRIC.toString(),
                PublicationColumn.PERFORMANCE_METRIC.toString(),
                PublicationColumn.PURCHASE_ID.toString(),
                PublicationColumn.PRICE.toString(),
                PublicationColumn.PURCHASE_STATUS.toString(),
                PublicationColumn.LONG_DESCRIPTION.toString(),
                PublicationColumn.PROGRESS_SYNC_NUM.toString(),
                PublicationColumn.PERFORMANCE_SYNC_NUM.toString(),
                PublicationColumn.SELF_EVALUATION_SYNC_NUM.toString(),
                PublicationColumn.SORT_TITLE.toString(),
                PublicationColumn.TEXT_SYNC_NUM.toString(),
                PublicationColumn.HAS_CONVERTED_STORED_TEXT.toString(),
                PublicationColumn.NOTE_SYNC_NUM.toString()
        };
    }

    /**
     * Function createTables Creates the publications and publication_data_version tables using
     * the passed in SQLiteDatabase.
     *
     * @param db SQLiteDatabase to use to create the tables.
     */
    public static void createTables(final SQLiteDatabase db) {
        // Column order here must match PublicationColumn. TITLE, SORT_TITLE and PURCHASE_STATUS
        // are NOT NULL, so a Publication with a null title or sortTitle cannot be stored.
        final String query = "CREATE TABLE publications ( "
                + PublicationColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PublicationColumn.CODE + " TEXT NOT NULL UNIQUE, "
                + PublicationColumn.TITLE + " TEXT NOT NULL, "
                + PublicationColumn.SUBTITLE + " TEXT NULL, "
                + PublicationColumn.DESCRIPTION + " TEXT NULL, "
                + PublicationColumn.VERSION + " INTEGER NULL, "
                + PublicationColumn.SERVER_VERSION + " INTEGER NULL, "
                + PublicationColumn.DOWNLOAD_ID + " INTEGER NULL, "
                + PublicationColumn.DOWNLOAD_STATUS + " INTEGER NULL, "
                + PublicationColumn.PROGRESS_METRIC + " INTEGER NULL, "
                + PublicationColumn.PERFORMANCE_METRIC + " INTEGER NULL,"
                + PublicationColumn.PURCHASE_ID + " TEXT NULL,"
                + PublicationColumn.PRICE + " TEXT NULL,"
                + PublicationColumn.PURCHASE_STATUS + " INTEGER NOT NULL,"
                + PublicationColumn.LONG_DESCRIPTION + " TEXT NULL,"
                + PublicationColumn.PROGRESS_SYNC_NUM + " INTEGER NOT NULL DEFAULT 0,"
                + PublicationColumn.PERFORMANCE_SYNC_NUM + " INTEGER NOT NULL DEFAULT 0,"
                + PublicationColumn.SELF_EVALUATION_SYNC_NUM + " INTEGER NOT NULL DEFAULT 0, "
                + PublicationColumn.SORT_TITLE + " TEXT NOT NULL, "
                + PublicationColumn.TEXT_SYNC_NUM + " INTEGER NOT NULL DEFAULT 0, "
                + PublicationColumn.HAS_CONVERTED_STORED_TEXT + " INTEGER NOT NULL CHECK ("
                + PublicationColumn.HAS_CONVERTED_STORED_TEXT + " IN (0, 1)) DEFAULT 0,"
                + PublicationColumn.NOTE_SYNC_NUM + " INTEGER NOT NULL DEFAULT 0);";
        db.execSQL(query);

        // A separate table keyed by publication code. insertPublication and updateDataVersion fill
        // it, and getDataVersion reads it.
        final String dataVersionQuery = "CREATE TABLE publication_data_version (_id INTEGER " +
                "PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL UNIQUE, data_version " +
                "INTEGER NOT NULL);";
        db.execSQL(dataVersionQuery);
    }

    /**
     * Get the most recent data version for the publication.
     *
     * @param db   The database to query.
     * @param code The publication code.
     * @return Return the data version, or -1 if it can not be retrieved.
     */
    public static int getDataVersion(final SQLiteDatabase db, final String code) {
        final String table = "publication_data_version";
        final String[] columns = {"data_version"};
        final String selection = "publication_code = ?";
        final String[] selectionArgs = {code};
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        final String limit = "1";

        final Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy,
                having, orderBy, limit);
        try {
            // Returns -1 when no row exists for the code. publication_code is UNIQUE, so there is
            // at most one row and the limit of 1 never hides another.
            return (cursor.moveToFirst()) ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Function insertPublication Insert passed in Publication to sqlite database
     *
     * @param item Publication to be inserted in database.
     */
    public static void insertPublication(final Publication item) {
        final ContentValues values = toContentValues(item);
        // code is UNIQUE, so with CONFLICT_IGNORE an existing row with the same code is left
        // unchanged rather than replaced. Use updatePublication to change an existing row.
        getManager().insertWithConflict("publications", values,
                SQLiteDatabase.CONFLICT_IGNORE);

        // Rows created here start at data version 2. An existing publication_data_version row for
        // the code is likewise kept as it is.
        final ContentValues dataVersionValues = new ContentValues();
        dataVersionValues.put("publication_code", item.code);
        dataVersionValues.put("data_version", 2);

        getManager().insertWithConflict("publication_data_version",
                dataVersionValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Function readFirstPublication Read first Publication from the passed in cursor.
     *
     * @param cursor Cursor to read Publication from.
     * @return Publication after it has been read from cursor.
     */
    private static Publication readFirstPublication(final Cursor cursor) {
        try {
            return (cursor.moveToFirst()) ? readPublication(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Function getPublicationMap Read all Publications from the database and put it in a HashMap.
     *
     * @return HashMap of Publications, where the key is Publication code and value is Publication.
     */
    public static Map<String, Publication> getPublicationMap() {
        // code is UNIQUE, so no entry is overwritten. Rows that readPublication cannot read are
        // left out of the map.
        final Map<String, Publication> publications = new HashMap<>();
        final Cursor c = getManager().query(buildSelectAllQuery(), new String[0]);
        try {
            while (c.moveToNext()) {
                final Publication pub = readPublication(c);
                if (pub != null) {
                    publications.put(pub.code, pub);
                }
            }
        } finally {
            c.close();
        }
        return publications;
    }

    /**
     * Function updatePublication updates a Publication already existing in the sqlite database.
     *
     * @param publication Publication to be updated.
     */
    public static void updatePublication(final Publication publication) {
        // Matches on code. If no row has this code, nothing is updated and no row is inserted.
        final String selection = String.format("%s = ?", PublicationColumn.CODE.toString());
        final String[] selectionArgs = { publication.code };

        final ContentValues values = toContentValues(publication);

        // code is also in values, but it equals the selection argument, so the key does not
        // change.
        getManager().update("publications", values, selection, selectionArgs);
    }

    /**
     * Function getPublicationByCode returns the Publication from the sqlite database with the same
     * code as the one passed in.
     *
     * @param code String containing the Publication code.
     * @return Publication based on the code passed in.
     */
    public static Publication getPublicationByCode(final String code) {
        // SELECT * returns the table's declared column order, which readPublication reads by
        // ordinal.
        final String query = "SELECT * FROM publications WHERE " + PublicationColumn.CODE + " = ?";
        return readFirstPublication(getManager().query(query, new String[] { code }));
    }

    /**
     * Function removePublication removes Publication from sqlite database if it exists, based on
     * the code passed in.
     *
     * @param code String containing Publication code.
     */
    public static void removePublication(final String code) {
        // Deletes only the publications row. deletePublication also removes the data that is keyed
        // by the same code.
        getManager().runTransaction(new DatabaseProvider.DatabaseTransaction() {

            @Override
            public final boolean execute(SQLiteDatabase db) {
                db.delete("publications", String.format("%s = ?",
                        PublicationColumn.CODE.toString()), new String[] { code });
                return true;
            }
        });
    }

    /**
     * Function getPublicationByDownloadId returns Publication with download id equal to
     * downloadId passed in.
     *
     * @param downloadId the download id of the Publication to be returned.
     * @return Publication with downloadId equal to downloadId passed in.
     */
    public static Publication getPublicationByDownloadId(final long downloadId) {
        // downloadId is a long, so it is concatenated as a number and needs no bind argument. If
        // several rows share the id, only the first row returned is used.
        final String query = "SELECT * FROM publications WHERE " + PublicationColumn.DOWNLOAD_ID +
                " = " + downloadId;
        return readFirstPublication(getManager().query(query, null));
    }

    /**
     * Function getActiveDownloadIds
     * get all download IDs of publications with download status 1 or 2
     *
     * @return All non-null download IDs of publications with download status 1 or 2.
     */
    public static List<Long> getActiveDownloadIds() {
        final List<Long> ids = new ArrayList<>();
        final String query = "SELECT " + PublicationColumn.DOWNLOAD_ID + " FROM publications" +
                " WHERE " + PublicationColumn.DOWNLOAD_STATUS + " " +
                "IN ( 1, 2)";
        final Cursor c = getManager().query(query, new String[0]);
        try {
            while (c.moveToNext()) {
                // A status of 1 or 2 can still have a NULL download id; those rows are skipped, so
                // the list holds only real ids.
                if (!c.isNull(0)) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * Function getPurchasedPublications
     * get all Publication's that have a purchase id and a purchase status other than 10
     *
     * @return All Publications that have a purchase id and a purchase status other than 10.
     */
    public static List<Publication> getPurchasedPublications() {
        final List<Publication> purchased = new ArrayList<>();
        // Rows need a purchase id and a status other than 10.
        final String query =
                "SELECT * FROM publications WHERE " + PublicationColumn
                        .PURCHASE_ID + " IS NOT NULL AND " + PublicationColumn
                        .PURCHASE_STATUS + " <> 10";
        final Cursor c = getManager().query(query, new String[0]);
        try {
            while (c.moveToNext()) {
                // readPublication can return null, and that null is added to the list as it is.
                purchased.add(readPublication(c));
            }
        } finally {
            c.close();
        }
        return purchased;
    }

    /**
     * Function getPurchasedPublicationIds
     * get the purchase ids of all Publication's that have one
     *
     * @return The purchase IDs of all publications that have one.
     */
    public static List<String> getPurchasedPublicationIds() {
        final List<String> publicationIds = new ArrayList<>();
        // Rows without a purchase id are excluded, so getString never returns null here.
        final String query = "SELECT " + PublicationColumn.PURCHASE_ID + " FROM publications" +
                " WHERE " + PublicationColumn.PURCHASE_ID + " IS NOT NULL";
        final Cursor cursor = getManager().query(query, new String[0]);
        try {
            while (cursor.moveToNext()) {
                publicationIds.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return publicationIds;
    }

    /**
     * Function getAllPublications
     * returns a loader over all of the publications sorted
     * by sort title and code
     *
     * @return a loader over all publications
     */
    public static QueryLoader getAllPublications() {
        // code is UNIQUE, so ordering by it after sort_title gives a fixed order when sort titles
        // are equal.
        final String query = buildSelectAllQuery() + " ORDER BY " + PublicationColumn.SORT_TITLE +
                " ASC, " + PublicationColumn.CODE + " ASC";

        return getManager().queryLoader(query, null);
    }

    /**
     * The sync numbers and _id are not written. On
     * insert they take the table defaults (0 and an autoincremented id). On update their stored
     * values are kept, so the matching fields on the Publication are ignored here.
     */
    private static ContentValues toContentValues(final Publication publication) {
        final ContentValues values = new ContentValues();

        values.put(PublicationColumn.CODE.toString(), publication.code);
        values.put(PublicationColumn.TITLE.toString(), publication.title);
        values.put(PublicationColumn.SUBTITLE.toString(), publication.subtitle);
        values.put(PublicationColumn.DESCRIPTION.toString(), publication.description);
        values.put(PublicationColumn.VERSION.toString(), publication.version);
        values.put(PublicationColumn.SERVER_VERSION.toString(), publication.serverVersion);
        values.put(PublicationColumn.DOWNLOAD_ID.toString(), publication.downloadId);
        values.put(PublicationColumn.DOWNLOAD_STATUS.toString(), publication.downloadStatus);
        values.put(PublicationColumn.PROGRESS_METRIC.toString(), publication.progressMetric);
        values.put(PublicationColumn.PERFORMANCE_METRIC.toString(),
                publication.performanceMetric);
        values.put(PublicationColumn.PURCHASE_ID.toString(), publication.purchaseId);
        values.put(PublicationColumn.PRICE.toString(), publication.price);
        values.put(PublicationColumn.PURCHASE_STATUS.toString(), publication.purchaseStatus);
        values.put(PublicationColumn.LONG_DESCRIPTION.toString(), publication.longDescription);
        values.put(PublicationColumn.SORT_TITLE.toString(), publication.sortTitle);
        // The boolean is bound as 1 or 0, which satisfies the CHECK (0, 1) constraint on this
        // column.
        values.put(PublicationColumn.HAS_CONVERTED_STORED_TEXT.toString(),
                publication.hasConvertedStoredText);

        return values;
    }

    private static String buildSelectAllQuery() {
        String columns = "";
        for (final String column: columnNames) {
            columns += column + ",";
        }
        // Removes the trailing comma left by the loop. For example, "_id,code,...,note_sync_num,"
        // becomes "SELECT _id,code,...,note_sync_num FROM publications".
        return String.format("SELECT %s FROM %s", columns.replaceAll(",$", ""),
                "publications");
    }

    /**
     * Function readPublication
     * reads the current cursor entry to a Publication object
     *
     * @param cursor a cursor placed at an entry in the Publications table
     * @return a Publication object with data from the current cursor entry
     */
    public static Publication readPublication(final Cursor cursor) {
        // Returns null rather than throwing when the row cannot be read, so callers must handle a
        // null result.
        Publication item = null;
        try {
            // Each value is read by the enum's ordinal, so the query must return the columns in
            // exactly the enum's order. buildSelectAllQuery does this through columnNames. The
            // SELECT * queries depend on the CREATE TABLE order matching the enum. A new column
            // must go in the same position in the enum, columnNames and the table, and only at the
            // end if it will be added by ALTER TABLE.
            item = new Publication(
                    cursor.getLong(PublicationColumn.ID.ordinal()),
                    cursor.getString(PublicationColumn.CODE.ordinal()),
                    cursor.getString(PublicationColumn.TITLE.ordinal()),
                    cursor.getString(PublicationColumn.SUBTITLE.ordinal()),
                    cursor.getString(PublicationColumn.DESCRIPTION.ordinal()),
                    cursor.getInt(PublicationColumn.VERSION.ordinal()),
                    cursor.getInt(PublicationColumn.SERVER_VERSION.ordinal()),
                    cursor.getLong(PublicationColumn.DOWNLOAD_ID.ordinal()),
                    cursor.getInt(PublicationColumn.DOWNLOAD_STATUS.ordinal()),
                    cursor.getInt(PublicationColumn.PROGRESS_METRIC.ordinal()),
                    cursor.getInt(PublicationColumn.PERFORMANCE_METRIC.ordinal()),
                    cursor.getString(PublicationColumn.PURCHASE_ID.ordinal()),
                    cursor.getString(PublicationColumn.PRICE.ordinal()),
                    cursor.getInt(PublicationColumn.PURCHASE_STATUS.ordinal()),
                    cursor.getString(PublicationColumn.LONG_DESCRIPTION.ordinal()),
                    cursor.getInt(PublicationColumn.PROGRESS_SYNC_NUM.ordinal()),
                    cursor.getInt(PublicationColumn.PERFORMANCE_SYNC_NUM.ordinal()),
                    cursor.getInt(PublicationColumn.SELF_EVALUATION_SYNC_NUM.ordinal()),
                    cursor.getString(PublicationColumn.SORT_TITLE.ordinal()),
                    cursor.getInt(PublicationColumn.TEXT_SYNC_NUM.ordinal()),
                    cursor.getInt(PublicationColumn.HAS_CONVERTED_STORED_TEXT.ordinal()) != 0,
                    cursor.getInt(PublicationColumn.NOTE_SYNC_NUM.ordinal()));
        } catch (NullPointerException | IllegalStateException exception) {
            item = null;
        }
        return item;
    }

    /**
     * Function deletePublication
     * removes all traces of a data item from the database.
     *
     * @param code the unique code of a publication to remove from the database.
     */
    public static void deletePublication(final String code) {
        // All deletions run in one transaction, so the publication row and its progress,
        // performance, self-evaluation, stored text and note entries are removed together.
        getManager().runTransaction(new DatabaseProvider.DatabaseTransaction() {

            @Override
            public final boolean execute(final SQLiteDatabase db) {
                db.delete("publications", String.format("%s = ?",
                        PublicationColumn.CODE.toString()), new String[] { code });

                // remove progress, performance and self eval entries
                ProgressStore.deleteByPublication(db, code);
                PerformanceStore.deleteByPublication(db, code);
                SelfEvaluationDao.deleteForPublication(db, code);
                StoredTextDao.deleteForPublication(db, code);
                db.delete("notes", String.format("%s = ?",
                        NoteStore.NoteColumn.PUBLICATION_CODE.toString()), new String[] { code });

                return true;
            }
        });
    }

    /**
     * Function hasConvertedStoredText
     * if the stored text data has been converted
     *
     * @param db the database object
     * @param code the unique code of a publication
     * @return if the stored text data has been converted
     */
    static boolean hasConvertedStoredText(final SQLiteDatabase db,
            final String code) {
        final Cursor cursor = db.query("publications",
                new String[]{ PublicationColumn.HAS_CONVERTED_STORED_TEXT.toString() },
                PublicationColumn.CODE.toString() + " = ?", new String[]{ code },
                null, null, null, "1");
        try {
            // A code with no row counts as not converted.
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) != 0;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Function markStoredTextConverted
     * marks the stored text data as converted
     *
     * @param db the database object
     * @param code the unique code of a publication
     */
    static void markStoredTextConverted(final SQLiteDatabase db,
            final String code) {
        final String where = PublicationColumn.CODE.toString()
                + " = ?";
        final String[] whereParams = new String[]{ code };

        final ContentValues value = new ContentValues();
        value.put(PublicationColumn.HAS_CONVERTED_STORED_TEXT.toString(), 1);

        // Only updates an existing row. For an unknown code this changes nothing.
        db.update("publications", value, where, whereParams);
    }

    /**
     * Function updateDataVersion
     * sets the data version of the publication to 2
     *
     * @param db the database object
     * @param code the unique code of a publication
     */
    public static void updateDataVersion(final SQLiteDatabase db,
            final String code) {
        final String table = "publication_data_version";
        final String where = "publication_code = ?";
        final String[] whereParams = new String[]{ code };

        final ContentValues value = new ContentValues();
        value.put("data_version", 2);

        // Only updates an existing row. Nothing is inserted when the code has no
        // publication_data_version row.
        db.update(table, value, where, whereParams);
    }


    /**
     * Created lazily on first use and shared by every static method in this class.
     */
    private static Database getManager() {
        if (dbManager == null) {
            dbManager = new Database();
        }
        return dbManager;
    }

    /**
     * Class Publication that represents a row of the "publications" SQL table.
     */
    public static final class Publication implements Serializable {
        public String code;
        public String title;
        public String subtitle;
        public String description;
        public String longDescription;
        public String sortTitle;
        public long id;
        public int serverVersion;
        public long downloadId;
        public int downloadStatus;
        public int textSyncNum;
        public int progressSyncNum;
        public int performanceSyncNum;
        public int selfEvaluationSyncNum;
        public int version;
        public int progressMetric;
        public int performanceMetric;
        public String price;
        public String purchaseId;
        public int purchaseStatus;
        public boolean hasConvertedStoredText;
        public int noteSyncNum;

        /**
         * Publication constructor - creates a new Publication from the given values.
         *
         * @param id Database id for this entry.
         * @param code Publication code for this item.
         * @param title Title of the publication.
         * @param subtitle Subtitle of this publication.
         * @param description Description of this item.
         * @param version Current version of this publication.
         * @param serverVersion Server version of this publication.
         * @param downloadId Download id.
         * @param downloadStatus Status of publication download.
         * @param progressMetric Progress metric of current publication.
         * @param performanceMetric Performance metric for this publication.
         * @param purchaseId String representing the purchase id.
         * @param price String representing the price of the publication.
         * @param purchaseStatus Purchase status of the publication.
         * @param longDescription Detailed description of the publication.
         * @param progressSyncNum Progress sync number.
         * @param performanceSyncNum Performance sync number.
         * @param selfEvalSyncNum Self evaluation sync number.
         * @param sortTitle Title used for sorting.
         * @param textSyncNum Text sync number.
         * @param hasConvertedStoredText Whether the stored text has been converted.
         * @param noteSyncNum Note sync number.
         */
        public Publication(final long id, final String code, final String title,
                final String subtitle, final String description, final int version,
                final int serverVersion, final long downloadId, final int downloadStatus,
                final int progressMetric, final int performanceMetric, final String purchaseId,
                final String price, final int purchaseStatus, final String longDescription,
                final int progressSyncNum,
                final int performanceSyncNum, final int selfEvalSyncNum, final String sortTitle,
                final int textSyncNum, final boolean hasConvertedStoredText,
                final int noteSyncNum) {
            this.id = id;
            this.code = code;
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.version = version;
            this.serverVersion = serverVersion;
            this.downloadId = downloadId;
            this.downloadStatus = downloadStatus;
            this.progressMetric = progressMetric;
            this.performanceMetric = performanceMetric;
            this.purchaseId = purchaseId;
            this.price = price;
            this.purchaseStatus = purchaseStatus;
            this.longDescription = longDescription;
            this.progressSyncNum = progressSyncNum;
            this.performanceSyncNum = performanceSyncNum;
            this.selfEvaluationSyncNum = selfEvalSyncNum;
            this.sortTitle = sortTitle;
            this.textSyncNum = textSyncNum;
            this.hasConvertedStoredText = hasConvertedStoredText;
            this.noteSyncNum = noteSyncNum;
        }

        /**
         * Sets the purchase status of the Publication. Clears the purchase id and price when
         * the new status is 10 or 17.
         *
         * @param purchaseStatus the new purchase status.
         */
        public final void setPurchaseStatus(final int purchaseStatus) {
            // Sets the new status first. A status of 10 or 17 then clears price and purchaseId, so
            // once such a status is saved, the row no longer shows up in
            // getPurchasedPublicationIds or getPurchasedPublications.
            new StringBuilder("purchase_status for ").append(this.code).append(": ").append
            (this.purchaseStatus).append(" -> ").append(purchaseStatus);
            this.purchaseStatus = purchaseStatus;
            if (this.purchaseStatus == 10 || this.purchaseStatus == 17) {
                this.price = null;
                this.purchaseId = null;
            }
        }

        /**
         * True only for purchase status 10 together with download status 0 or 5.
         */
        public final boolean isPurchasedAndReady() {
            return this.purchaseStatus == 10 && (this.downloadStatus == 0
                    || this.downloadStatus == 5);
        }

        @Override
        public final String toString() {
            return this.title;
        }

    }

}
