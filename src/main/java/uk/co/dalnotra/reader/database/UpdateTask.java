package uk.co.dalnotra.reader.database;

import android.content.ContentValues;
import android.os.AsyncTask;

/**
 * Runs Database.update off the main thread. The row count is discarded, and update posts the
 * change notification.
 */
final class UpdateTask extends AsyncTask {

    final Database database;

    final ContentValues values;

    final String table;

    final String whereClause;

    final String[] whereArgs;

 UpdateTask(Database db, String table, ContentValues values, String whereClause, String[] whereArgs) {
        database = db;
        this.table = table;
        this.values = values;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        database.update(table, values, whereClause, whereArgs);
        return null;
    }
}
