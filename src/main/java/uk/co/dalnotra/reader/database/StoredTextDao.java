/*
 * Keeps per-publication text values, keyed by name, in the stored_texts table and reconciles them
 * with the server. saveText writes a value, flagged needs_sync when the caller asks, and
 * findNeedingSync gives those rows to the sync code. applySync then clears the flag on the texts
 * sent, merges the server's texts without overwriting rows still flagged, and stores the sync
 * number only if every server text not marked old was applied. migratePreferences moves older
 * values from shared preferences into the table once per publication. Reads build on
 * buildSelectQuery and queryTexts, which index cursor columns by enum ordinal.
 */
package uk.co.dalnotra.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.DatabaseProvider.DatabaseTransaction;

public final class StoredTextDao {

    /**
     * One row of stored_texts; value may be null, which is also how saveText stores an empty
     * string.
     */
    public static final class StoredText {
        public long id;
        public String publicationCode;
        public String key;
        public String value;
        public Integer updated;
        public boolean needsSync;

        public StoredText(long id, String publicationCode, String key, String value, Integer updated, boolean needsSync) {
            this.id = id;
            this.publicationCode = publicationCode;
            this.key = key;
            this.value = value;
            this.updated = updated;
            this.needsSync = needsSync;
        }
    }

    /**
     * Column names of stored_texts. Their order must match the columns array, because queryTexts
     * and getText read cursor columns by ordinal().
     */
    public enum StoredTextColumn {
        ID("_id"), PUBLICATION_CODE("publication_code"), KEY("key"), VALUE("value"), UPDATED("updated"), NEEDS_SYNC("needs_sync");

        private String label;

        StoredTextColumn(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }

    public static final String[] columns = new String[] {
            StoredTextColumn.ID.toString(),
            StoredTextColumn.PUBLICATION_CODE.toString(),
            StoredTextColumn.KEY.toString(),
            StoredTextColumn.VALUE.toString(),
            StoredTextColumn.UPDATED.toString(),
            StoredTextColumn.NEEDS_SYNC.toString()
    };

    private static Database databaseHelper;

    /**
     * Creates the Database on the first call and reuses it afterwards.
     */
    private static Database getDatabaseHelper() {
        if(databaseHelper == null) {
            databaseHelper = new Database();
        }

        return databaseHelper;
    }

    /**
     * UNIQUE(publication_code, key) allows one value per key per publication, which both
     * saveText's replace and applySync's ignore-then-update rely on. needs_sync is 0 or 1 and
     * defaults to 0.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE stored_texts ("
                        + StoredTextColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + StoredTextColumn.PUBLICATION_CODE + " TEXT NOT NULL, "
                        + StoredTextColumn.KEY + " TEXT NOT NULL, "
                        + StoredTextColumn.VALUE + " TEXT NULL, "
                        + StoredTextColumn.UPDATED + " INTEGER NULL, "
                        + StoredTextColumn.NEEDS_SYNC + " INTEGER NOT NULL CHECK ("
                        + StoredTextColumn.NEEDS_SYNC + " IN (0, 1)) DEFAULT 0, "
                        + "UNIQUE(" + StoredTextColumn.PUBLICATION_CODE + ", "
                        + StoredTextColumn.KEY + ")"
                + ");"
        );
    }

    /**
     * Removes every text of one publication through the caller's database handle.
     */
    static void deleteForPublication(SQLiteDatabase db, String code) {
        db.delete("stored_texts", String.format("%s = ?", StoredTextColumn.PUBLICATION_CODE.toString()),
                new String[]{code});
    }

    /**
     * Moves texts kept in preferences into the table, once per publication, guarded by the
     * converted flag in PublicationStore. For code ABC and historicPolarKey n1, the preference
     * read is 'ABC:n1'. A non-empty value is inserted under st.key, an empty one is dropped, and
     * the preference entry is removed in both cases.
     */
    static void migratePreferences(SQLiteDatabase db, PublicationManifest pubManifest) {
        String code = pubManifest.publicationCode;
        List<PublicationManifest.StoredText> oldStoredTexts = pubManifest.getStoredTexts();

        if(oldStoredTexts != null && !PublicationStore.hasConvertedStoredText(db, code)) {
            SharedPreferences sp = BearApplication.getInstance().getSharedPreferences("reader", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();

            for(PublicationManifest.StoredText st : oldStoredTexts) {
                if(st.historicPolarKey != null) {
                    String historicPolarKey = code + ":" + st.historicPolarKey;
                    String oldValue = sp.getString(historicPolarKey, null);

                    if(oldValue != null) {
                        if (!oldValue.equals("")) {
                            ContentValues values = new ContentValues();
                            values.put(StoredTextColumn.PUBLICATION_CODE.toString(), code);
                            values.put(StoredTextColumn.KEY.toString(), st.key);
                            values.put(StoredTextColumn.VALUE.toString(), oldValue);
                            // needs_sync copies the manifest's synced flag for that text.
                            values.put(StoredTextColumn.NEEDS_SYNC.toString(), st.synced ? 1 : 0);
                            values.putNull(StoredTextColumn.UPDATED.toString());
                            // CONFLICT_IGNORE leaves any row already stored for the key untouched,
                            // so migration never overwrites an existing value.
                            db.insertWithOnConflict("stored_texts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                        }
                        edit.remove(historicPolarKey);
                    }
                }
            }
            // All removals are written in one synchronous commit before the publication is marked
            // converted, so later calls skip the loop.
            edit.commit();
            PublicationStore.markStoredTextConverted(db, code);
        }
    }

    /**
     * Inserts or replaces the value for this publication and key, so a replaced row gets a new
     * _id. An empty string is stored as NULL, and updated is set to the current time in whole
     * seconds.
     */
    public static void saveText(String publicationCode, String key, String value, boolean needsSync) {
        ContentValues values = new ContentValues();
        values.put(StoredTextColumn.PUBLICATION_CODE.toString(), publicationCode);
        values.put(StoredTextColumn.KEY.toString(), key);
        values.put(StoredTextColumn.VALUE.toString(), "".equals(value) ? null : value);
        values.put(StoredTextColumn.NEEDS_SYNC.toString(), needsSync ? 1 : 0);
        values.put(StoredTextColumn.UPDATED.toString(), (int) (System.currentTimeMillis() / 1000));
        getDatabaseHelper().insertWithConflict("stored_texts", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Applies a text sync result inside runTransaction. Returning false reports a malformed server
     * entry, with earlier entries already written in this transaction.
     */
    public static void applySync(final String publicationCode, final List<StoredText> pendingStoredTexts, final int syncNumber, final JSONArray newTexts) {
        getDatabaseHelper().runTransaction(new DatabaseTransaction() {
            @Override
            public boolean execute(SQLiteDatabase db) {
                String knownUpdated = String.format("%s = ?", StoredTextColumn.ID.toString());

                // If any local texts were successfully updated on the server, update their synced status
                if(pendingStoredTexts != null) {
                    // Clears needs_sync by row id on each text that was sent, which also lets the
                    // server loop below overwrite those rows.
                    for(StoredText t : pendingStoredTexts) {
                        String[] args = new String[] {
                                String.valueOf(t.id)
                        };
                        ContentValues values = new ContentValues();
                        values.put(StoredTextColumn.NEEDS_SYNC.toString(), 0);
                        db.update("stored_texts", values, knownUpdated, args);
                    }
                }

                // Update filter for server texts: it matches the key only when that row is not
                // waiting to sync.
                String insertUpdate = String.format("%s = ? AND %s = ? AND %s = 0", StoredTextColumn.PUBLICATION_CODE.toString(),
                                                    StoredTextColumn.KEY.toString(),
                                                    StoredTextColumn.NEEDS_SYNC.toString());

                // Local changes take precedence: rows still waiting to sync are not overwritten
                boolean hasServerData = newTexts != null;
                boolean hasUnapplied = false;

                // Insert the server's texts; existing rows are updated unless the entry is marked old
                if(hasServerData) {
                    try {
                        for (int i = 0; i < newTexts.length(); i++) {
                            JSONObject obj = newTexts.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(StoredTextColumn.PUBLICATION_CODE.toString(), publicationCode);
                                values.put(StoredTextColumn.KEY.toString(), obj.getString("key"));
                                if(obj.isNull("value")) {
                                    values.putNull(StoredTextColumn.VALUE.toString());
                                } else {
                                    values.put(StoredTextColumn.VALUE.toString(), obj.getString("value"));
                                }
                                // Server values carry no local time, so updated is cleared.
                                values.putNull(StoredTextColumn.UPDATED.toString());
                                values.put(StoredTextColumn.NEEDS_SYNC.toString(), 0);
                                // The insert succeeds for a key not yet stored. For an existing
                                // key, CONFLICT_IGNORE makes it return -1 and control falls
                                // through to the update.
                                long result = db.insertWithOnConflict("stored_texts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                                if(result == -1) {
                                    // An entry flagged old is never applied over an existing row
                                    // and never counts as unapplied. Example: key k exists locally
                                    // with needs_sync 1, so a new server value for k inserts
                                    // nothing and updates zero rows, and hasUnapplied keeps the
                                    // sync number unchanged.
                                    if(!obj.optBoolean("old", false)) {
                                        int updated = db.update("stored_texts", values, insertUpdate, new String[] {
                                                publicationCode, obj.getString("key")
                                        });
                                        // The server's text could not be applied, so the sync number is kept as it was
                                        if(updated == 0) {
                                            hasUnapplied = true;
                                        }
                                    }
                                }
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                // Written only if every non-old server text was applied and the sync number is not
                // -1. Unlike the self-evaluation sync, this runs after the server texts are
                // stored.
                if(!hasUnapplied && syncNumber != -1) {
                    SQLiteStatement st = db.compileStatement(
                            String.format("UPDATE %s SET %s = ? WHERE %s = ?",
                                    "publications", PublicationStore.PublicationColumn.TEXT_SYNC_NUM.toString(),
                                    PublicationStore.PublicationColumn.CODE.toString())
                        );
                    st.bindLong(1, syncNumber);
                    st.bindString(2, publicationCode);
                    st.execute();
                    st.close();
                }
                return true;
            }
        });
    }

    /**
     * Joins the columns with commas and strips the trailing one, e.g. 'SELECT
     * _id,publication_code,key,value,updated,needs_sync FROM stored_texts'.
     */
    private static String buildSelectQuery() {
        String cols = "";

        for(String col : columns) {
            cols += col + ",";
        }

        return String.format("SELECT %s FROM %s", cols.replaceAll(",$", ""),
                                                    "stored_texts");
    }

    /**
     * Returns this publication's texts flagged for upload.
     */
    public static List<StoredText> findNeedingSync(String code) {
        String searchSql = StoredTextColumn.PUBLICATION_CODE + " = ? AND " + StoredTextColumn.NEEDS_SYNC
                + " = 1;";

        String[] values = new String[]{code};
        return queryTexts(searchSql, values);
    }

    /**
     * Builds one placeholder per key, e.g. three keys give 'key IN (?,?,?) AND publication_code =
     * ?'.
     */
    public static List<StoredText> findByKeys(String code, List<String> keys) {
        String qs = TextUtils.join(",", Collections.nCopies(keys.size(), "?"));
        String searchSql = StoredTextColumn.KEY + " IN (" + qs + ") AND "
                         + StoredTextColumn.PUBLICATION_CODE + " = ?";
        // The code is appended to the caller's list so that it binds to the last placeholder; the
        // list passed in therefore grows by one and must be modifiable.
        keys.add(code);
        return queryTexts(searchSql, keys.toArray(new String[0]));
    }

    /**
     * Returns the first matching row's value, or null when there is no row, when the value is
     * NULL, or when it is an empty string.
     */
    public static String getText(String publicationCode, String key) {
        String searchSql = StoredTextColumn.PUBLICATION_CODE + " = ?  AND " + StoredTextColumn.KEY + " = ?;";
        searchSql = StoredTextDao.buildSelectQuery() + " WHERE " + searchSql + ";";
        String[] values = new String[] {
                publicationCode,
                key
        };

        Cursor cursor = getDatabaseHelper().query(searchSql, values);
        try {
            if(cursor.moveToNext()) {
                String text = cursor.getString(StoredTextColumn.VALUE.ordinal());
                if(!"".equals(text)) return text;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Matches keys that start with keyPrefix through LIKE ? || '%'. SQLite's LIKE ignores ASCII
     * case by default and treats % or _ inside the prefix as wildcards. Example: the prefix 'note'
     * matches 'note1' and 'Notes'.
     */
    public static List<StoredText> findByKeyPrefix(String publicationCode, String keyPrefix) {
        String searchSql = StoredTextColumn.PUBLICATION_CODE + " = ?  AND "
                + StoredTextColumn.KEY + " LIKE ? || '%';";
        String[] values = new String[]{
                publicationCode,
                keyPrefix
        };
        return queryTexts(searchSql, values);
    }

    /**
     * Runs buildSelectQuery with the given WHERE clause and bound values and maps every row to a
     * StoredText. updated stays null for a NULL column, and needsSync is true for any non-zero
     * flag.
     */
    private static List<StoredText> queryTexts(String where, String[] values) {
        String searchSql = StoredTextDao.buildSelectQuery() + " WHERE " + where + ";";

        List<StoredText> storedTexts = new ArrayList<StoredText>();
        Cursor cursor = getDatabaseHelper().query(searchSql, values);
        while(cursor.moveToNext()) {
            long id = cursor.getLong(StoredTextColumn.ID.ordinal());
            String pubCode = cursor.getString(StoredTextColumn.PUBLICATION_CODE.ordinal());
            String key = cursor.getString(StoredTextColumn.KEY.ordinal());
            String value = cursor.getString(StoredTextColumn.VALUE.ordinal());
            Integer updated = !cursor.isNull(StoredTextColumn.UPDATED.ordinal()) ? cursor.getInt(StoredTextColumn.UPDATED.ordinal()) :  null;
            boolean needsSync = cursor.getInt(StoredTextColumn.NEEDS_SYNC.ordinal()) != 0;

            storedTexts.add(new StoredText(id, pubCode, key, value, updated, needsSync));
        }
        cursor.close();
        return storedTexts;
    }
}
