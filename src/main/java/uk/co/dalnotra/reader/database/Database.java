/*
 * Sends queries and writes to the shared DatabaseProvider and, after a write, posts this
 * instance's ChangeNotifier runnable so registered Loaders reload. Each Database owns its
 * notifier, so only Loaders built on the same instance, through queryLoader or DatabaseLoader,
 * hear its writes. The async methods run the write on an AsyncTask, while the notification always
 * runs on the main thread.
 */
package uk.co.dalnotra.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import support.data.content.loader.QueryLoader;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.screen.ObservingCursor;

/**
 * Generic database access.
 */
@SuppressWarnings("WeakerAccess")
public final class Database {

    ChangeNotifier notifier = null;


    public Database() {
        notifier = new ChangeNotifier();
    }

    /**
     * Static and notifies no one, since it only reads; the caller owns the returned cursor and
     * must close it.
     */
    public static Cursor query(String query, String[] selectionArgs) {
        final SQLiteDatabase db = DatabaseProvider.getInstance().getWritableDatabase();
        return db.rawQuery(query, selectionArgs);
    }

    /**
     * Notifies after every call, even when no row matched, so listeners may reload with unchanged
     * data.
     */
    public final int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        final SQLiteDatabase db = DatabaseProvider.getInstance().getWritableDatabase();
        int result = db.update(table, values, whereClause, whereArgs);
        notifyChanged();
        return result;
    }

    public final long insert(String table, ContentValues values) {
        final SQLiteDatabase db = DatabaseProvider.getInstance().getWritableDatabase();
        long result = db.insert(table, null, values);
        notifyChanged();
        return result;
    }

    /**
     * An SQLException becomes -1, the same value insertWithOnConflict gives when a row is ignored,
     * and listeners are told only when a row id came back.
     */
    final long insertWithConflict(String table, ContentValues values, int conflictAlgorithm) {



        final SQLiteDatabase db = DatabaseProvider.getInstance().getWritableDatabase();

        long id;
        try {
            id = db.insertWithOnConflict(table, null, values, conflictAlgorithm);
        } catch (SQLException e) {
            id = -1;
        }
        if (id != -1) {
            notifyChanged();
        }
        return id;
    }

    public final QueryLoader queryLoader(String query, String[] selectionArgs) {
        BearApplication app = BearApplication.getInstance();
        DatabaseProvider db = DatabaseProvider.getInstance();

        return new ObservingCursor(app, notifier, db, query, selectionArgs);
    }

    /**
     * Posting to the main looper lets writes made on background threads still reach Loaders on the
     * main thread.
     */
    final void notifyChanged() {
        notifier.handler.post(notifier.notifyRunnable);
    }


    public final void insertAsync(final String table, final ContentValues values) {
        new AsyncTask() {
            @Override
            protected final Object doInBackground(final Object[] params) {
                insert(table, values);
                return null;
            }
        }.execute();
    }

    public final void deleteAsync(final String table, final String whereClause, final String[] selectionArgs) {
        new AsyncTask() {
            @Override
            protected final Object doInBackground(final Object[] params) {
                final SQLiteDatabase db = DatabaseProvider.getInstance().getWritableDatabase();
                db.delete(table, whereClause, selectionArgs);
                notifyChanged();
                return null;
            }
        }.execute();
    }



    /**
     * A failed transaction posts nothing, so Loaders keep their current data.
     */
    public final boolean runTransaction(final DatabaseProvider.DatabaseTransaction txn) {
        boolean success = DatabaseProvider.getInstance().runTransaction(txn);

        if (success) {
            notifyChanged();
        }

        return success;
    }
}
