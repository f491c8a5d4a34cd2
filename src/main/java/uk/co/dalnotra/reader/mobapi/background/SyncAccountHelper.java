/*
 * Finds the app's sync account, creating it when absent, and registers it for automatic sync and a
 * once-a-day periodic sync against the authority in stub_provider_authority.
 */
package uk.co.dalnotra.reader.mobapi.background;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import uk.co.dalnotra.reader.R;

public final class SyncAccountHelper {

    public static boolean ensureSyncAccount(Context context) {
        Account account = findSyncAccount(context);

        if (account == null) {
            // Example: an app_name of "Reader" yields the account name "Reader Background
            // Synchronisation Service".
            final String name = String.format(
                    "%s Background Synchronisation Service",
                    context.getString(R.string.app_name));
            account = new Account(name, context.getString(R.string.sync_account_type));
            AccountManager am = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);

            // Added with no password or user data. When the platform refuses, for example because
            // the account already exists, account becomes null and the method returns false below.
            if (!am.addAccountExplicitly(account, null, null)) {
                account = null;
            }
        }

        if (account == null) {
            return false;
        }

        final String authority = context.getString(R.string.stub_provider_authority);
        ContentResolver.setSyncAutomatically(account, authority, true);
        // 86400 seconds makes the periodic sync run once a day, with no extras.
        ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, 86400);
        return true;
    }

    public static Account findSyncAccount(Context context) {
        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = am.getAccountsByType(context.getString(R.string.sync_account_type));

        // With several accounts of the type only the first is used; with none, null is returned.
        if (accounts.length > 0) {
            return accounts[0];
        }

        return null;
    }
}
