/*
 * Minimal account authenticator that AuthenticatorService hands to the platform, so the app can
 * own an account type for background sync. Add-account and confirm-credentials requests get a null
 * bundle. Every other operation throws UnsupportedOperationException, so no tokens, features or
 * credential updates are ever produced.
 */
package uk.co.dalnotra.reader.mobapi.background;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

public final class AccountAuthenticator extends AbstractAccountAuthenticator {

    public AccountAuthenticator(Context ctx) {
        super(ctx);
    }

    /**
     * Builds nothing here; SyncAccountHelper.ensureSyncAccount creates accounts of this type
     * itself through AccountManager.addAccountExplicitly, which adds them directly.
     */
    @Override
    public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return null;
    }

    @Override
    public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    /**
     * Callers of this method and the ones below get an exception instead of a result bundle.
     */
    @Override
    public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }
}
