/*
 * Hosts one account form chosen by the launching intent and opens it by posting the stored auth
 * token to the login endpoint, with the form's path as the next target. onCreate reads the form
 * before the base onCreate runs, because the base calls loadForm on first launch and loadForm
 * needs it. Its web view client handles kodiak: links reporting bad auth, a bad next path, a
 * timeout or a completed assignment, and passes every other URL to the base client. When the
 * activity is finishing, all WebView cookies are removed.
 */
package uk.co.dalnotra.reader.ui.kodiak;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uk.co.dalnotra.reader.R;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.mobapi.MobApiClient;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.ReaderPrefs;

public class AuthenticatedKodiakActivity extends KodiakActivity {

    /**
     * Stays null when the intent carries no KodiakFormType extra; loadForm then loads nothing and
     * getErrorTitle falls back to the generic title.
     */
    private KodiakFormType form = null;

    /**
     * Each constant pairs the relative path sent as the next parameter with the string resource
     * used as the error dialog title when that form fails.
     */
    public static enum KodiakFormType {
        ACCOUNT_DETAILS("account-details/", R.string.kodiak_dialog_title_account_details_failed),
        CHANGE_PASSWORD("account-details/change-password/", R.string.kodiak_dialog_title_change_password_failed),
        ACTIVATION_CODE("use-activation-code/", R.string.kodiak_dialog_title_activation_code_failed),
        INVITATION_CODE("use-invitation-code/", R.string.kodiak_dialog_title_invitation_code_failed);

        private final String path;
        private final int titleRes;

        private KodiakFormType(final String path, final int titleRes) {
            this.path = path;
            this.titleRes = titleRes;
        }
    }

    @Override
    protected final boolean isFormPath(final String identifier) {
        // These are the values a loaded page reports through window.mobileFormId; any other value
        // makes checkLoadedPage show the form identification error. invitation_code_confirm is
        // accepted although no KodiakFormType opens it directly.
        return "account_details".equals(identifier)
                || "change_password".equals(identifier)
                || "activation_code".equals(identifier)
                || "invitation_code".equals(identifier)
                || "invitation_code_confirm".equals(identifier);
    }

    @Override
    protected final void loadForm() {
        if (form == null) {
            return;
        }

        // For example CHANGE_PASSWORD gives the endpoint root plus
        // "/login-mob/?next=account-details/change-password/"; the path is appended without
        // encoding.
        final String targetUrl = buildUrl("/login-mob/?next=" + form.path);
        final String token = ReaderPrefs.getAuthToken(AuthenticatedKodiakActivity.this);
        // With no stored token nothing is posted, no error is shown and the web view stays blank.
        if (token != null) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("token", token));
            params.add(new Pair<String, String>("platform", "a"));
            params.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(
                    R.integer.app_version))));
            final String paramString;
            try {
                // If encoding throws, an error dialog replaces the page and no request is sent.
                paramString = MobApiClient.encodeParams(params);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                showError(getString(R.string.kodiak_dialog_utf8_error));
                return;
            }

            // The token travels in the POST body rather than in the URL; getBytes uses the
            // platform default charset.
            webView.postUrl(targetUrl, paramString.getBytes());
        }
    }

    @Override
    protected final int getErrorTitle() {
        return (form != null ? form.titleRes : R.string.kodiak_dialog_title_generic_failure);
    }

    @Override
    protected final WebViewClient createWebViewClient() {
        return new AuthWebViewClient();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // get the Kodiak form to display
        final Serializable extra = getIntent().getSerializableExtra(KodiakActivity.EXTRA_KEY_KODIAK_FORM);
        // instanceof is also false for null, so a missing extra leaves form null.
        if (extra instanceof KodiakFormType) {
            form = (KodiakFormType)extra;
        }

        // Must come after form is set, since the base onCreate calls loadForm when
        // savedInstanceState is null.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only on a real finish, not on recreation after a configuration change, so a rotated
        // activity keeps its session cookies.
        if (isFinishing()) {
            // cleanup cached cookies
            CookieManager.getInstance().removeAllCookie();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceInfo.ensureLoggedIn(this);
    }

    /** The web view client for the AuthenticatedKodiakActivity to use */
    protected final class AuthWebViewClient extends KodiakWebViewClient {

        protected AuthWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            final Uri uri = Uri.parse(url);
            // Only the four paths below are handled here; other kodiak: paths such as cancel, done
            // or forbidden fall through to the base client.
            if ("kodiak".equals(uri.getScheme())) {
                if (KodiakActivity.matchesPath(uri, "badauth")) {
                    showError(getString(R.string.kodiak_dialog_message_badauth));
                    return true;
                } else if (KodiakActivity.matchesPath(uri, "badnext")) {
                    showError(getString(R.string.kodiak_dialog_message_badnext));
                    return true;
                } else if (KodiakActivity.matchesPath(uri, "timeout")) {
                    showError(getString(R.string.kodiak_dialog_message_timeout));
                    return true;
                } else if (KodiakActivity.matchesPath(uri, "assigned")) {
                    // The custom code, unlike RESULT_OK from a done link, tells the caller that
                    // entitlements changed; it is set before finish so the caller receives it.
                    setResult(RESULT_ENTITLEMENT_UPDATED);
                    showQueryMessage(uri);
                    finish();
                    return true;
                }
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
