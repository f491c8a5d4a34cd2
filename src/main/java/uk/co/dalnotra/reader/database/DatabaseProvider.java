/*
 * Holds the one SQLiteOpenHelper on info.db, built from the application context. onCreate lays out
 * every table, delegating most of them to their stores. The static helpers group work across
 * several stores inside runTransaction so that each group commits or rolls back as one.
 * resetDatabase closes the helper and deletes the file, and the next getInstance starts afresh.
 */
package uk.co.dalnotra.reader.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.core.PublicationManifest;

/**
 * The app's single helper on info.db. Each store's Database goes through the one instance.
 */
public final class DatabaseProvider extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "info.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseProvider instance;

    /**
     * Work run inside one transaction; returning false rolls it back.
     */
    public interface DatabaseTransaction {
        boolean execute(SQLiteDatabase db);
    }

    private DatabaseProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first callers share one helper. Building it on the
     * application instance means no Activity context is held.
     */
    public static synchronized DatabaseProvider getInstance() {
        if (instance == null) {
            instance = new DatabaseProvider(BearApplication.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate once, inside its own transaction, when info.db does not
        // exist yet.
        PublicationStore.createTables(db);
        PerformanceStore.createTable(db);
        ProgressStore.createTable(db);
        SelfEvaluationDao.createTable(db);
        StoredTextDao.createTable(db);

        // Column order follows NoteStore.NoteColumn. A note with a NULL text is deleted, and the
        // server id is unique per publication so a known server note conflicts on insert.
        db.execSQL("CREATE TABLE notes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "publication_code TEXT NOT NULL, "
                + "page_id TEXT NOT NULL, "
                + "note TEXT NULL, "
                + "created INTEGER NOT NULL DEFAULT (strftime('%s','now')), "
                + "updated INTEGER NULL, "
                + "needs_sync INTEGER NOT NULL CHECK (needs_sync IN (0, 1)) DEFAULT 0, "
                + "server_id INTEGER NULL, "
                + "UNIQUE(publication_code, server_id));");

        // Column order follows PagemarkStore.PagemarkColumn; mark holds a Mark ordinal.
        db.execSQL("CREATE TABLE pagemarks ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "publication_code TEXT NOT NULL, "
                + "page_id TEXT NOT NULL, "
                + "mark INTEGER NOT NULL, "
                + "created INTEGER NOT NULL DEFAULT (strftime('%s','now')));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs the work in one transaction on the writable database; it is committed only when the
     * work returns true. An SQLException rolls it back and gives false.
     */
    public boolean runTransaction(DatabaseTransaction transaction) {
        // getWritableDatabase may create the file, which runs onCreate before the work starts.
        final SQLiteDatabase db = getWritableDatabase();
        boolean success = false;
        db.beginTransaction();
        try {
            // Only SQLException is caught; any other exception still rolls back in finally and
            // then propagates to the caller.
            success = transaction.execute(db);
            if (success) {
                db.setTransactionSuccessful();
            }
        } catch (SQLException e) {
            success = false;
        } finally {
            // endTransaction commits only when setTransactionSuccessful was called, and otherwise
            // rolls back.
            db.endTransaction();
        }
        return success;
    }

    /**
     * Brings a freshly loaded publication's stored data up to date: the version 2 performance
     * data and the stored texts once kept in preferences.
     */
    public static void storeManifest(final PublicationManifest manifest) {
        getInstance().runTransaction(new DatabaseTransaction() {
            @Override
            public boolean execute(SQLiteDatabase db) {
                // Data below version 2 is upgraded and its version recorded in the same
                // transaction, so a failed upgrade leaves the old version in place to retry.
                if (PublicationStore.getDataVersion(db, manifest.publicationCode) < 2) {
                    PerformanceStore.upgradeToVersion2(db, manifest);
                    PublicationStore.updateDataVersion(db, manifest.publicationCode);
                }
                // Runs on every call, not only during the version upgrade.
                StoredTextDao.migratePreferences(db, manifest);
                return true;
            }
        });
    }

    /**
     * Drops the publication's rows that its manifest no longer supports.
     */
    public static void storeContents(final PublicationManifest manifest) {
        // The four prunes commit together, so a failure in any one of them leaves all the rows in
        // place.
        getInstance().runTransaction(new DatabaseTransaction() {
            @Override
            public boolean execute(SQLiteDatabase db) {
                PagemarkStore.pruneInvalid(db, manifest);
                ProgressStore.deleteOrphans(db, manifest);
                SelfEvaluationDao.deleteInvalid(db, manifest);
                PerformanceStore.removeStaleRecords(db, manifest);
                return true;
            }
        });
    }

    /**
     * Removes the publication's user data (progress, scores, self-evaluation, stored texts, notes
     * and pagemarks) and keeps its library record.
     */
    public static void cleanPublicationData(final PublicationManifest manifest) {
        final String code = manifest.publicationCode;
        // The transaction's result is ignored, so a rolled-back clean still reaches the
        // notifications below.
        getInstance().runTransaction(new DatabaseTransaction() {
            @Override
            public boolean execute(SQLiteDatabase db) {
                ProgressStore.deleteByPublication(db, code);
                PerformanceStore.deleteByPublication(db, code);
                SelfEvaluationDao.deleteForPublication(db, code);
                StoredTextDao.deleteForPublication(db, code);
                db.delete("notes", "publication_code = ?", new String[]{code});
                db.delete("pagemarks", "publication_code = ?", new String[]{code});
                return true;
            }
        });
        // The notifications come after the transaction has ended, so observers are told only once
        // the deletes are settled.
        NoteStore.database().notifyChanged();
        PagemarkStore.database().notifyChanged();
    }

    /**
     * Deletes info.db; the next getInstance opens a new, empty one.
     */
    public static synchronized void resetDatabase(Context context) {
        // The helper is closed before the file is deleted, and the next getInstance builds a new
        // helper whose onCreate recreates the tables.
        if (instance != null) {
            instance.close();
            instance = null;
        }
        context.deleteDatabase(DATABASE_NAME);
    }
}
