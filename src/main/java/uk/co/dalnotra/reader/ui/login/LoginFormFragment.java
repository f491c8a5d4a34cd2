/*
 * Builds the login form shared by sign-in screens. It inflates the layout, routes the password
 * field's submit action and the sign-in button to the subclass's `submit()`, and shows a
 * privacy-policy link when a resource allows it. Subclasses must implement `submit()` and
 * `setInputEnabled()`, and the protected view fields let them enable or disable these controls.
 */
package uk.co.dalnotra.reader.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

public abstract class LoginFormFragment extends Fragment {

    protected EditText passwordField;
    protected Button signInButton;
    protected Button privacyButton;

    /**
     * Called through the activity's `setFormEnabled` to lock the form during a request and unlock
     * it afterwards.
     */
    public abstract void setInputEnabled(boolean enabled);
    abstract void submit();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_ui_xp_fragment, container, false);

        // Set up the login form.
        passwordField = (EditText) rootView.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // This accepts the custom `R.id.login` action, `IME_NULL` (sent for an Enter key)
                // and Done. Returning true consumes the event; other actions fall through to the
                // default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        signInButton = (Button) rootView.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        privacyButton = (Button) rootView.findViewById(R.id.privacy_button);
        // When the flag is false, the button keeps the layout's visibility and gets no click
        // listener.
        if (getResources().getBoolean(R.bool.show_login_privacy_policy_link)) {
            privacyButton.setVisibility(View.VISIBLE);
            privacyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String privacyUrl = getResources().getString(R.string.privacy_policy_url);
                    if (privacyUrl != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                        startActivity(intent);
                    }
                }
            });
        }
        return rootView;
    }
}
