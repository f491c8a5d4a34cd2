/*
 * Bound service that creates an AccountAuthenticator in onCreate and returns that authenticator's
 * binder to whoever binds.
 */
package uk.co.dalnotra.reader.mobapi.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        // The Service lifecycle runs onCreate before onBind, so the field is already set here.
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }
}
