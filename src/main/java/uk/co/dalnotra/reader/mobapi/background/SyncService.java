/*
 * Service that the sync framework binds to, handing out the binder of one SyncAdapter kept in a
 * static field and shared by every service instance.
 */
package uk.co.dalnotra.reader.mobapi.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        // The lock stops concurrent onCreate calls from building two adapters.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }
}
