package uk.co.dalnotra.reader.screen;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import uk.co.dalnotra.reader.database.ChangeNotifier;

/**
 * Cursor that adds itself to a ChangeNotifier as a listener.
 */
public final class ObservingCursor extends a.b.a.a.b {

	private ChangeNotifier registry = null;

	public ObservingCursor(Context context, ChangeNotifier registry, SQLiteOpenHelper db, String tableName, String[] columns) {
		super(context, db, tableName, columns);
		this.registry = registry;
	}

	/**
	 * Registration comes after the superclass f(), and removal in l() comes after the superclass
	 * l(), so listener membership follows those calls.
	 */
	@Override
	protected final void f() {
		super.f();
		registry.addListener(this);
	}

	@Override
	protected final void l() {
		super.l();
		registry.removeListener(this);
	}
}
