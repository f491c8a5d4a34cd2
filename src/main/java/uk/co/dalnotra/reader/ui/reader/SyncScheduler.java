package uk.co.dalnotra.reader.ui.reader;

import android.os.Handler;

import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.mobapi.TrackingSync;

/**
 * Encapsulates logic for scheduling tracking data sync requests.
 */
final class SyncScheduler {

    Handler handler;
    Runnable tickTask;
    PublicationManifest publication;

    SyncScheduler(final PublicationManifest publication) {
        this.publication = publication;
        this.handler = new Handler();
        this.tickTask = new TickTask(this);
    }

    /**
     * Runs the tick task now and from then on every five minutes, until onPause removes it.
     */
    void onResume() {
        handler.removeCallbacks(tickTask);
        handler.post(tickTask);
    }

    /**
     * Runs every five minutes: 300000 ms is 5 min, so one forced sync plus 11 unforced ones span 12 ×
     * 5 = 60 min.
     */
    static final class TickTask implements Runnable {
        final SyncScheduler scheduler;
        private int remainingTicks = 0;

        TickTask(SyncScheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public final void run() {
            // remainingTicks starts at 0, so the first run forces a sync.
            if (remainingTicks == 0) {
                // Waited an hour. Sync, and prepare to wait an hour again.
                remainingTicks = 11;
                TrackingSync.syncModule(scheduler.publication, true);
            } else {
                // Still within the hour.
                remainingTicks--;
                TrackingSync.syncModule(scheduler.publication, false);
            }

            // Reposts itself on every run. Nothing here stops it, so it ends only when removed from
            // the handler.
            scheduler.handler.postDelayed(this, 300000L);
        }

    }
}
