/*
 * Keeps the outcome of one sign-in request in a retained headless fragment so it survives activity
 * recreation. `LoginActivity` moves state from IDLE to REQUESTING. `LoginManager` callbacks record
 * the result and move to RESULT_READY. `dispatchResult` then hands the outcome to whichever
 * activity is current and returns to IDLE. The `onActivityCreated` and `onResume` hooks repeat the
 * dispatch so a result that arrived while detached is delivered later.
 */
package uk.co.dalnotra.reader.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import uk.co.dalnotra.reader.mobapi.LoginManager;

public final class LoginTaskFragment extends Fragment implements LoginManager.LoginCallback {

    public static final String TAG = "loginTaskFragment";

    public interface LoginTaskCallback {
        public void onSignInResult(boolean bypass, String authToken, String userId);
        public void onSignInError(String errorMessage);
        public void setFormEnabled(boolean enabled);
    }

    static final class LoginState {
        public static final int IDLE = 1;
        public static final int REQUESTING = 2;
        public static final int RESULT_READY = 3;
    }
    /**
     * Package-private so `LoginActivity` can read it and move it from IDLE to REQUESTING.
     */
    int state = LoginState.IDLE;

    /**
     * Set by `onResult` and used by `dispatchResult` to choose between the success and error
     * callbacks.
     */
    private boolean hasCredentials = false;
    private boolean bypass = false;
    private String authToken = null;
    private String userId = null;
    private String errorMessage = null;

    /**
     * If isAdded() is false or the activity lacks the callback, nothing happens. A RESULT_READY outcome
     * then waits for the calls in onActivityCreated() or onResume().
     */
    final void dispatchResult(Activity activity) {
        if (isAdded() && activity instanceof LoginTaskCallback) {
            LoginTaskCallback callback = (LoginTaskCallback) activity;
            switch (state) {
                // For IDLE and REQUESTING, dispatch only syncs the form's enabled state, so
                // repeating it on every resume has no other effect.
                case LoginState.IDLE:
                    callback.setFormEnabled(true);
                    break;
                case LoginState.REQUESTING:
                    callback.setFormEnabled(false);
                    break;
                case LoginState.RESULT_READY:
                    if (hasCredentials) {
                        callback.onSignInResult(bypass, authToken, userId);
                    } else {
                        callback.onSignInError(errorMessage);
                    }
                    // Returning to IDLE makes the result deliver once and lets a new request
                    // start.
                    state = LoginState.IDLE;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public final void onError(String message) {
        // Callbacks are ignored unless a request is outstanding, so a late or duplicate callback
        // cannot overwrite a result.
        if (state == LoginState.REQUESTING) {
            errorMessage = message;
            state = LoginState.RESULT_READY;
            dispatchResult(getActivity());
        }
    }

    @Override
    public final void onResult(boolean result, String authKey, String userId) {
        if (state == LoginState.REQUESTING) {
            hasCredentials = true;
            bypass = result;
            this.authToken = authKey;
            this.userId = userId;
            state = LoginState.RESULT_READY;
            dispatchResult(getActivity());
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dispatchResult(getActivity());
    }

    @Override
    public final void onResume() {
        super.onResume();
        dispatchResult(getActivity());
    }
}
