/*
 * Adds email entry, validation and links to registration and password recovery on top of the base
 * login form. `submit()` checks the fields, chooses the API endpoint from the email's domain and
 * hands credentials to the activity through `SignInListener`. Registration and password recovery
 * start with request codes 201 and 202. A registration that returns both a token and a user id
 * signs the user in directly through `onCredentialsReceived`.
 */
package uk.co.dalnotra.reader.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.mobapi.LoginManager;
import uk.co.dalnotra.reader.screen.ReaderPrefs;
import uk.co.dalnotra.reader.ui.kodiak.ForgotPasswordActivity;
import uk.co.dalnotra.reader.ui.kodiak.RegisterActivity;

public final class SignInFragment extends LoginFormFragment {

    private EditText emailField;
    private Button registerButton;
    private Button forgotButton;

    public interface SignInListener {
        void onSignInRequested(LoginManager.LoginCredentials credentials);
        void onCredentialsReceived(String authToken, String userIdentifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        registerButton = (Button) rootView.findViewById(R.id.register_button);
        // The register button is shown only when self-registration is not hidden, but
        // `setInputEnabled` toggles it either way.
        if (!getResources().getBoolean(R.bool.hide_self_registration)) {
            registerButton.setVisibility(View.VISIBLE);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The form is disabled while the other screen is open; `onActivityResult`
                    // decides whether to re-enable it.
                    setInputEnabled(false);
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Null is the same endpoint that `submit()` stores for any email outside
                        // the pre-staging domain.
                        ReaderPrefs.setMobapiEndpoint(activity, null);
                        Intent intent = new Intent(activity.getApplicationContext(), RegisterActivity.class);
                        // Request code 201 is the one `onActivityResult` checks for returned
                        // credentials.
                        startActivityForResult(intent, 201);
                    }
                }
            });
        }

        emailField = (EditText) rootView.findViewById(R.id.email);

        forgotButton = (Button) rootView.findViewById(R.id.forgot_button);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setInputEnabled(false);
                Activity activity = getActivity();
                if (activity != null) {
                    ReaderPrefs.setMobapiEndpoint(activity, null);
                    Intent intent = new Intent(activity.getApplicationContext(), ForgotPasswordActivity.class);
                    // Code 202 has no special handling, so returning from password recovery just
                    // re-enables the form.
                    startActivityForResult(intent, 202);
                }
            }
        });

        return rootView;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // If registration was cancelled or returned no token, handled stays false and the form
            // is re-enabled. After a successful hand-off it stays disabled while the activity
            // moves on.
            boolean handled = false;
            if (requestCode == 201) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String authToken = data.getStringExtra("uk.co.dalnotra.reader.token");
                    String userId = data.getStringExtra("uk.co.dalnotra.reader.user_identifier");
                    // Both extras are required; a token without a user id falls back to
                    // re-enabling the form.
                    if (authToken != null && userId != null && activity instanceof SignInListener) {
                        // We sign in automatically with the token that was passed in.
                        ((SignInListener) activity).onCredentialsReceived(authToken, userId);
                        handled = true;
                    }
                }
            }
            setInputEnabled(!handled);
        }
    }

    @Override
    public final void setInputEnabled(boolean enabled) {
        // All six controls are toggled together; the register button is included even when it is
        // hidden.
        emailField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        signInButton.setEnabled(enabled);
        registerButton.setEnabled(enabled);
        forgotButton.setEnabled(enabled);
        privacyButton.setEnabled(enabled);
    }

    @Override
    final void submit() {
        // Attempt sign in, post the results back into the activity
        // The activity should then complete the sign in via a background task

        boolean cancel = false;
        View focusView = null;
        LoginManager.LoginCredentials credentials = null;
        Activity activity = getActivity();

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String emailString = emailField.getText().toString();
        String passwordString = passwordField.getText().toString();

        // Check for a valid password.
        if (TextUtils.isEmpty(passwordString)) {
            passwordField.setError(activity.getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (passwordString.length() < 2) {
            passwordField.setError(activity.getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check that an email address was entered.
        if (TextUtils.isEmpty(emailString)) {
            emailField.setError(activity.getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        }

        boolean preEnvironmentSelected = emailString.matches(".*@pre\\.staging\\.example");

        if (cancel) {
            // `focusView` is non-null here because every branch that sets cancel also sets it.
            focusView.requestFocus();
        } else {

            if (preEnvironmentSelected) {
                ReaderPrefs.setMobapiEndpoint(activity, "https://pre.staging.example/sp/mobapi/");
            } else {
                ReaderPrefs.setMobapiEndpoint(activity, null);
            }

            credentials = new LoginManager.LoginCredentials();
            credentials.email = emailString;
            credentials.password = passwordString;

        }

        // Credentials are built only when validation passed, so nothing below runs for invalid
        // input.
        if (credentials != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The keyboard is hidden from whichever field holds focus before the request starts.
            if (emailField.hasFocus())
            {
                IBinder token = emailField.getWindowToken();
                imm.hideSoftInputFromWindow(token, 0);
            }

            if (passwordField.hasFocus())
            {
                IBinder token = passwordField.getWindowToken();
                imm.hideSoftInputFromWindow(token, 0);
            }

            // If the activity does not implement the listener, the credentials are dropped and
            // nothing is sent.
            if (activity instanceof SignInListener) {
                ((SignInListener) activity).onSignInRequested(credentials);
            }
        }
    }
}
