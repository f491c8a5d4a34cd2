package support.data.content.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Stands in for an outside library (a cursor loader over a SQLiteOpenHelper) that no package
 * registry serves. It runs one raw query on a background thread and hands the cursor to the
 * loader's client.
 */
public class QueryLoader extends AsyncTaskLoader<Cursor> {

	private final SQLiteOpenHelper db;
	private final String rawQuery;
	private final String[] args;
	private Cursor lastCursor = null;

	public QueryLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
		super(context);
		this.db = db;
		this.rawQuery = rawQuery;
		this.args = args;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = db.getReadableDatabase().rawQuery(rawQuery, args);
		if (cursor != null) {
			// Fills the cursor window here, off the main thread.
			cursor.getCount();
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = lastCursor;
		lastCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (lastCursor != null) {
			deliverResult(lastCursor);
		}
		if (takeContentChanged() || lastCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (lastCursor != null && !lastCursor.isClosed()) {
			lastCursor.close();
		}
		lastCursor = null;
	}
}
