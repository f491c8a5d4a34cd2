package uk.co.dalnotra.reader.ui.reader;

import android.os.Handler;

import uk.co.dalnotra.reader.core.PublicationManifest;

/**
 * Encapsulates logic for scheduling tracking data sync requests.
 */
final class SyncScheduler {

    /**
     * The constructor leaves handler unset, but the tick task needs it before its first run.
     */
    Handler handler;
    Runnable tickTask;
    PublicationManifest publication;

    SyncScheduler(final PublicationManifest publication) {
        this.publication = publication;
    }

}
