package uk.co.dalnotra.reader.ui.reader;

import uk.co.dalnotra.reader.mobapi.TrackingSync;

/**
 * Runs every five minutes: 300000 ms is 5 min, so one forced sync plus 11 unforced ones span 12 ×
 * 5 = 60 min.
 */
final class SyncScheduler$1 implements Runnable {
    final SyncScheduler scheduler;
    private int remainingTicks = 0;

    SyncScheduler$1(SyncScheduler scheduler) {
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
