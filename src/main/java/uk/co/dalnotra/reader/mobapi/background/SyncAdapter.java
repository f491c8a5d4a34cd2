/*
 * Sync adapter run by the sync framework. When DeviceInfo.isLoggedIn is true it calls
 * TrackingSync.syncAllAndWait with the stored auth token and reports any failure through the
 * SyncResult counters.
 */
package uk.co.dalnotra.reader.mobapi.background;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.mobapi.TrackingSync;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.ReaderPrefs;

public final class SyncAdapter extends AbstractThreadedSyncAdapter {

    ContentResolver contentResolver;

    public SyncAdapter(Context context) {
        super(context, true);
        contentResolver = context.getContentResolver();
    }

    /**
     * Runs on the adapter's own background thread, so the blocking wait does not hold up the UI;
     * the account, extras and provider arguments are unused.
     */
    @Override
    public final void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        BearApplication app = BearApplication.getInstance();

        if (!DeviceInfo.isLoggedIn(app)) {
            // An auth exception counts as a hard error, while the I/O exception below is a soft
            // error the framework may retry.
            syncResult.stats.numAuthExceptions = 1;
        } else if (!TrackingSync.syncAllAndWait(ReaderPrefs.getAuthToken(app))) {
            syncResult.stats.numIoExceptions = 1;
        }
    }
}
