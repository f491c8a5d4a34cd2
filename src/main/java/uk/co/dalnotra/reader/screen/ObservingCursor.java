package uk.co.dalnotra.reader.screen;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import support.data.content.loader.QueryLoader;

import uk.co.dalnotra.reader.database.ChangeNotifier;

/**
 * Query loader that adds itself to a ChangeNotifier as a listener.
 */
public final class ObservingCursor extends QueryLoader {

	private ChangeNotifier registry = null;

	public ObservingCursor(Context context, ChangeNotifier registry, SQLiteOpenHelper db, String rawQuery, String[] args) {
		super(context, db, rawQuery, args);
		this.registry = registry;
	}

	/**
	 * Registration comes after the superclass onStartLoading(), and removal in onReset() comes after the
	 * superclass onReset(), so listener membership follows those calls.
	 */
	@Override
	protected final void onStartLoading() {
		super.onStartLoading();
		registry.addListener(this);
	}

	@Override
	protected final void onReset() {
		super.onReset();
		registry.removeListener(this);
	}
}
