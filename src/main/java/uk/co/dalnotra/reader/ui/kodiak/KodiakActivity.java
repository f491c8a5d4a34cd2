/*
 * Base for activities that host a server-side web form in a WebView and turn special URLs from
 * that form into activity results. onCreate wires up the web view, a JavaScript bridge and the
 * client from createWebViewClient, then calls the subclass's loadForm only on first launch,
 * restoring web state otherwise. After each page finishes, the client asks the page for
 * window.mobileFormId; the bridge hands it to checkLoadedPage, which tests it with the subclass's
 * isFormPath. Failures go through showError, which shows at most one dialog per activity instance,
 * blanks the screen and finishes with RESULT_CANCELED when OK is pressed.
 */
package uk.co.dalnotra.reader.ui.kodiak;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import uk.co.dalnotra.reader.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.co.dalnotra.reader.screen.ReaderPrefs;

/**
 * Base class for kodiak WebView hosting activities
 */
public abstract class KodiakActivity extends FragmentActivity {

    /**
     * RESULT_FIRST_USER is the first result code Android leaves to apps, so this value cannot
     * clash with RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_ENTITLEMENT_UPDATED = RESULT_FIRST_USER;

    /**
     * Intent extra under which a KodiakFormType is passed to AuthenticatedKodiakActivity.
     */
    protected static final String EXTRA_KEY_KODIAK_FORM = "uk.co.dalnotra.reader.kodiakform";
    /**
     * This key and the next name the extras in the result intent RegisterActivity returns after a
     * successful registration.
     */
    protected static final String EXTRA_KEY_TOKEN = "uk.co.dalnotra.reader.token";
    protected static final String EXTRA_KEY_USER_IDENTIFIER = "uk.co.dalnotra.reader.user_identifier";

    /**
     * Assigned in onCreate before loadForm runs; subclasses load their first page into it.
     */
    protected WebView webView;

    /**
     * Latch set by the first showError and never reset, so later errors in the same instance are
     * dropped.
     */
    private boolean errorShown = false;

    /**
     * Example: for kodiak:done?message=Hi the scheme-specific part is "done?message=Hi", which
     * matches "done"; "doneX" and "don" do not.
     */
    protected static boolean matchesPath(final Uri uri, final String path) {
        final String spec = uri.getSchemeSpecificPart();
        return spec.equals(path) || spec.startsWith(path + "?");
    }

    /**
     * Returns the decoded value of the first message= parameter, or null when the query is null,
     * has no such parameter or cannot be decoded. Example: "a=1&message=Saved%21" gives "Saved!";
     * URLDecoder also turns + into a space.
     */
    private static String extractMessage(final String query) {
        if (query == null) {
            return null;
        }
        final String[] params = query.split("&");
        for (final String each : params) {
            if (each.startsWith("message=")) {
                try {
                    // 8 is the length of "message=".
                    return URLDecoder.decode(each.substring(8), "utf-8");
                } catch (final UnsupportedEncodingException e) {
                    return null;
                }
            }
        }
        return null;
    }

    protected final void showQueryMessage(final Uri uri) {
        // The still-encoded query is passed so that each value is decoded only after splitting on
        // &, keeping an encoded & inside a message intact.
        final String message = extractMessage(uri.getEncodedQuery());
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the identifier reported by the page names a page this activity expects;
     * false makes checkLoadedPage show an error.
     */
    protected abstract boolean isFormPath(final String identifier);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setLogo(R.drawable.icon_nimbl_text);

        setContentView(R.layout.kodiak_activity);
        webView = (WebView) findViewById(R.id.kodiak_webview);
        // Registered under the name formIdentifier, which the javascript: URL in onPageFinished
        // calls as window.formIdentifier.
        webView.addJavascriptInterface(new FormIdentifierBridge(), "formIdentifier");
        // Calling the overridable factory here lets subclasses supply their own client with extra
        // kodiak: paths.
        webView.setWebViewClient(createWebViewClient());

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // don't save passwords
            settings.setSavePassword(false);
        }

        // On recreation the web view's saved history and page are restored instead of calling
        // loadForm, so the first request is not sent again.
        if (savedInstanceState == null) {
            // only call on launch
            loadForm();
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    protected final String buildUrl(final String path) {
        String apiRoot = ReaderPrefs.getMobapiEndpoint(KodiakActivity.this);
        if (apiRoot.endsWith("/mobapi/")) {
            apiRoot = apiRoot.substring(0, apiRoot.length() - "/mobapi/".length());
        }
        return apiRoot + path;
    }

    /**
     * Called only from onCreate on first launch; implementations either start a load into webView
     * or call showError.
     */
    protected abstract void loadForm();

    /**
     * Returns the string resource id that showError uses as the dialog title.
     */
    protected abstract int getErrorTitle();

    protected WebViewClient createWebViewClient() {
        return new KodiakWebViewClient();
    }

    protected class KodiakWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            final Uri uri = Uri.parse(url);
            // Every kodiak: URL is consumed here: cancel and done finish with a result, forbidden
            // shows an error, and any other path shows the unhandled-path error.
            if ("kodiak".equals(uri.getScheme())) {
                if (KodiakActivity.matchesPath(uri, "cancel")) {
                    setResult(Activity.RESULT_CANCELED);
                    showQueryMessage(uri);
                    finish();
                    return true;
                } else if (KodiakActivity.matchesPath(uri, "forbidden")) {
                    showError(getString(R.string.kodiak_dialog_message_forbidden));
                    return true;
                } else if (KodiakActivity.matchesPath(uri, "done")) {
                    setResult(Activity.RESULT_OK);
                    showQueryMessage(uri);
                    finish();
                    return true;
                }

                // The unhandled message is followed by the scheme-specific part, query included,
                // for example "foo?x=1".
                showError(getString(R.string.kodiak_dialog_message_unhandled) + uri.getSchemeSpecificPart());

                return true;
            } else if ("ext-http".equals(uri.getScheme()) || "ext-https".equals(uri.getScheme())) {
                try {
                    // strip the "ext-" prefix to get the real http(s) url
                    final Uri destUri = Uri.parse(url.substring(4));
                    startActivity(new Intent(Intent.ACTION_VIEW, destUri));
                } catch (final ActivityNotFoundException e) {
                    Toast.makeText(KodiakActivity.this, R.string.no_external_browser_message, Toast.LENGTH_LONG).show();
                }
                return true;
            } else if ("mailto".equals(uri.getScheme())) {
                try {
                    // mailto:<someone@example.com>
                    startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                } catch (final ActivityNotFoundException e) {
                    Toast.makeText(KodiakActivity.this, R.string.no_external_email_client_message, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // Returning false lets the WebView load ordinary http(s) and other URLs itself.
            return false;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // ask the web page for the form identifier
                    view.loadUrl("javascript:window.formIdentifier.didLoadForm(window.mobileFormId)");
                }
            });
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // The WebView's error description becomes the dialog message.
            showError(description);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            final String message = getString(R.string.kodiak_dialog_ssl_error) + " " + error.getUrl() + "\n\n" + error;
            showError(message);
            // Cancelling stops the load of the page whose certificate failed, so it is never
            // shown.
            handler.cancel();
        }

    };

    /**
     * Runs on the JavaScript bridge thread, so the error is posted to the UI thread, where
     * webView.getUrl may be called.
     */
    protected final void checkLoadedPage(final String actualIdentifier) {
        if (!isFormPath(actualIdentifier)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Log the unexpected URL in the error dialog
                    showError(getString(R.string.kodiak_dialog_form_identification_failed) + webView.getUrl());
                }
            });
        }
    }

    /**
     * Sets the latch first, then blanks the screen on the UI thread and shows a dialog whose title
     * comes from getErrorTitle at the time of the call.
     */
    protected final void showError(final String message) {
        if (errorShown == false) {
            // mark that we've shown the error to prevent further attempts to
            // show it
            errorShown = true;
            // now post on the UI thread
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // replace the web view with an empty view
                    setContentView(new View(KodiakActivity.this));
                }
            });
            // show a dialog fragment as a child of this activity
            ErrorDialogFragment.showFromManager(getSupportFragmentManager(), getString(getErrorTitle()), message);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The web view is taken out of the layout before destroy so that it is no longer attached
        // to the window when it is torn down.
        if (webView != null) {
            setContentView(new View(this));

            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.kodiak_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
            // The close item ends the activity like a kodiak:cancel link, but without a message
            // toast.
            case R.id.kodiak_close:
                setResult(Activity.RESULT_CANCELED);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate.
        webView.saveState(outState);
    }

    /** Error dialog fragment shown inside this activity */
    public static final class ErrorDialogFragment extends DialogFragment {

        /**
         * The fixed tag kodiakerrordialog identifies the dialog in the fragment manager; keeping
         * title and message in the arguments lets them survive fragment recreation.
         */
        public static void showFromManager(final FragmentManager manager, final String title,
                final String message) {
            // wrap the message
            final DialogFragment dialog = new ErrorDialogFragment();
            // Title and message travel in the arguments Bundle under the keys "title" and
            // "message", which onCreateDialog() reads back.
            final Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            dialog.setArguments(args);

            // FragmentManager throws IllegalStateException when the activity's state has already
            // been saved; it is ignored here and no dialog appears.
            try {
                dialog.show(manager, "kodiakerrordialog");
            } catch (IllegalStateException e) {
            }
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity outerActivity = getActivity();

            Bundle args = getArguments();
            return new AlertDialog.Builder(outerActivity)
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The activity is fetched again at click time because the
                                    // fragment may have been detached, in which case getActivity
                                    // returns null.
                                    Activity outerActivity = getActivity();
                                    if (outerActivity != null) {
                                        // Pressing OK on any error dialog ends the host activity
                                        // with RESULT_CANCELED.
                                        outerActivity.setResult(RESULT_CANCELED);
                                        outerActivity.finish();
                                    }
                                }
                            }).create();

        }
    };

    protected final class FormIdentifierBridge {

        @JavascriptInterface
        public final void didLoadForm(final String identifier) {
            checkLoadedPage(identifier);
        }

    }

}
