/*
 * Decides where a launch of the login screen goes. If the user is already logged in, it shows a
 * splash and then either forwards at once to the intent from `loginRouter` or waits on a retained
 * two-second delay. Otherwise it shows the sign-in form. Sign-in requests run through a retained
 * `LoginTaskFragment`, so a rotation does not lose them. Its callbacks save the token or bypass
 * flag and user identifier in the "reader" preferences, and then `openNextScreen()` starts the
 * next activity and closes this one.
 */
package uk.co.dalnotra.reader.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.mobapi.BackgroundExecutor;
import uk.co.dalnotra.reader.mobapi.LoginManager;
import uk.co.dalnotra.reader.mobapi.background.SyncAccountHelper;
import uk.co.dalnotra.reader.navigation.DefaultIntentResolver;
import uk.co.dalnotra.reader.navigation.IntentModifier;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.ui.MessageDialogFragment;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;

public class LoginActivity extends FragmentActivity implements LoginTaskFragment.LoginTaskCallback, SignInFragment.SignInListener, SplashDelayFragment.SplashListener {

    /**
     * `decorateIntent` is called both in `onCreate()` and in `openNextScreen()`. A null return
     * means there is nothing to forward to, and the caller then falls back to its own default.
     */
    private IntentModifier loginRouter = new DefaultIntentResolver(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sourcePackage = getIntent().getStringExtra("packageName");
        // True only when the "packageName" extra equals this app's package; a missing extra counts
        // as false.
        final boolean fromOwnPackage = sourcePackage != null && sourcePackage.equals(getPackageName());
        final Intent next = loginRouter.decorateIntent(getIntent());
        if (next == null && !fromOwnPackage && !isTaskRoot()) {
            // Not at the task root and nothing to forward to: close instead of showing the login screen.
            finish();
        } else {
            setContentView(R.layout.login_activity);

            if (DeviceInfo.isLoggedIn(this)) {
                // On recreation the fragment manager restores the splash fragment itself, so
                // adding it again would stack a second copy.
                if (savedInstanceState == null) {
                    getSupportFragmentManager().beginTransaction().add(R.id.login_fragment_container, new SplashFragment()).commit();
                }

                if (next == null) {
                    FragmentManager manager = getSupportFragmentManager();
                    // Reusing the retained delay fragment by tag means a rotation during the delay
                    // does not restart the timer.
                    Fragment existing = manager.findFragmentByTag(SplashDelayFragment.TAG);
                    SplashDelayFragment fragment;
                    if (existing instanceof SplashDelayFragment) {
                        fragment = (SplashDelayFragment) existing;
                    } else {
                        fragment = new SplashDelayFragment();
                        fragment.setRetainInstance(true);
                        manager.beginTransaction().add(fragment, SplashDelayFragment.TAG).commit();
                    }
                    // Only a fresh fragment starts the delay. A restored one that is already
                    // DELAYING, DELAY_DONE or NOTIFIED is left alone, so the delay never runs
                    // twice.
                    if (fragment.phase == SplashDelayFragment.SplashPhase.WAITING) {
                        fragment.phase = SplashDelayFragment.SplashPhase.DELAYING;
                        // `DelayTask` is an inner class of the fragment, so the task updates the
                        // phase of this retained instance.
                        fragment.new DelayTask().execute();
                    }
                } else {
                    openNextScreen();
                }
            } else {
                // The form is locked to portrait unless the boolean resource allows landscape.
                if (!getResources().getBoolean(R.bool.login_allow_landscape_login_screen)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if (savedInstanceState == null) {
                    if (findViewById(R.id.login_fragment_container) != null) {
                        SignInFragment signInFragment = new SignInFragment();
                        getSupportFragmentManager().beginTransaction().add(R.id.login_fragment_container, signInFragment).commit();
                    }
                }
            }
        }
    }

    @Override
    public final void onSignInError(String errorMessage) {
        // The form was disabled while the request ran, so it is re-enabled so the user can correct
        // and retry.
        MessageDialogFragment.showFromManager(getSupportFragmentManager(), "Unable to Sign In", errorMessage);
        setFormEnabled(true);
    }

    // Stores the token and user identifier returned by self-registration, then moves on.
    @Override
    public final void onCredentialsReceived(String authToken, String userId) {
        // Passing false for bypass makes `onSignInResult` store the token and clear any saved
        // bypass flag.
        onSignInResult(false, authToken, userId);
    }

    @Override
    public final void onSignInRequested(LoginManager.LoginCredentials credentials) {
        FragmentManager manager = getSupportFragmentManager();
        // Reusing the retained fragment by tag keeps an in-flight request attached across
        // rotation.
        Fragment existing = manager.findFragmentByTag(LoginTaskFragment.TAG);
        LoginTaskFragment loginTask;
        if (existing instanceof LoginTaskFragment) {
            loginTask = (LoginTaskFragment) existing;
        } else {
            loginTask = new LoginTaskFragment();
            loginTask.setRetainInstance(true);
            manager.beginTransaction().add(loginTask, LoginTaskFragment.TAG).commit();
        }
        // A new request starts only from IDLE, so a second submit while REQUESTING or RESULT_READY
        // is ignored.
        if (loginTask.state == LoginTaskFragment.LoginState.IDLE) {
            LoginManager.LoginTask task = new LoginManager.LoginTask();
            // The API method is always the fixed value "xp-register". The user's input travels as
            // the params filler.
            LoginManager.LoginTask.setApiMethod(task, "xp-register");
            LoginManager.LoginTask.setParamsFiller(task, credentials);
            LoginManager.LoginTask.setCallback(task, loginTask);
            LoginManager.LoginTask.enableExpectsExtra(task);
            LoginManager.LoginTask.useXpRejectedMessage(task);
            task.executeOnExecutor(BackgroundExecutor.getExecutor());
            // State is set to REQUESTING before dispatching, so the dispatch disables the form. A
            // fragment whose commit is still pending is not yet added, so the disable then happens
            // on its `onActivityCreated` or `onResume`.
            loginTask.state = LoginTaskFragment.LoginState.REQUESTING;
            loginTask.dispatchResult(loginTask.getActivity());
        }
    }

    @Override
    public final void onSignInResult(boolean bypass, String authToken, String userId) {
        Context appContext = BearApplication.getInstance();
        SyncAccountHelper.ensureSyncAccount(appContext);
        // The bypass flag and the auth token are kept mutually exclusive. Bypass sets "bypass" and
        // removes "auth-token"; otherwise the token is stored and "bypass" removed.
        if (bypass) {
            appContext.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putBoolean("bypass", true).remove("auth-token").apply();
        } else {
            appContext.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("auth-token", authToken).remove("bypass").apply();
        }
        // A null userId leaves any previously stored identifier untouched.
        if (userId != null) {
            appContext.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("user-identifier", userId).apply();
        }
        openNextScreen();
    }

    @Override
    public final void setFormEnabled(boolean enabled) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
        // Only form fragments respond; when the container holds the splash fragment, this call
        // does nothing.
        if (current instanceof LoginFormFragment) {
            ((LoginFormFragment) current).setInputEnabled(enabled);
        }
    }

    @Override
    public final void onSplashFinished() {
        openNextScreen();
    }

    private void openNextScreen() {
        Intent nextIntent = loginRouter.decorateIntent(getIntent());
        // With no forwarding intent, the publication list is the default destination.
        if (nextIntent == null) {
            nextIntent = new Intent(getApplicationContext(), PublicationListActivity.class);
        }
        startActivity(nextIntent);
        // Finishing keeps the login screen off the back stack once the next screen opens.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Calling super lets `FragmentActivity` route results to the fragment that started the
        // request, which is how `SignInFragment` receives codes 201 and 202.
        super.onActivityResult(requestCode, responseCode, intent);
    }
}
