package uk.co.dalnotra.reader.database;

import android.support.v4.content.AsyncTaskLoader;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Loader that keeps its last result and reloads whenever the given database reports a change.
 */
abstract class DatabaseLoader<D> extends AsyncTaskLoader<D> {

    private ChangeNotifier notifier;
    private D result;

    /**
     * Uses the application context, so the loader holds no reference to a screen's context.
     */
    DatabaseLoader(final Database database) {
        super(BearApplication.getInstance());
        notifier = database.notifier;
    }

    /**
     * Stores the result and delivers it if the Loader is started.
     */
    @Override
    public final void deliverResult(D result) {

        // After a reset the result is dropped, so a load that finishes late is neither cached nor
        // delivered.
        if (!isReset()) {
            this.result = result;
            if (isStarted()) {
                // Call super only if the Loader is started.
                super.deliverResult(result);
            }
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected final void onStartLoading() {

        // Deliver the last result, if any
        if (result != null) {
            // A restarted loader shows its cached data at once, before any reload is decided.
            deliverResult(result);
        }

        super.onStartLoading();

        // Registers for database change notifications.
        notifier.addListener(this);

        // Reloads if a database change arrived while the loader was stopped, or if nothing has
        // been cached yet.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    /**
     * Handles a request to reset the Loader.
     */
    @Override
    protected final void onReset() {
        super.onReset();

        // Unregisters from database change notifications.
        notifier.removeListener(this);

        // Clearing the cache makes the next start force a fresh load.
        result = null;
    }


}
