/*
 * Opens the registration page with a GET carrying device info, platform, app version, package name
 * and device id, and accepts only a page identifying as register. Its web view client watches for
 * kodiak:register? links; when the query yields both a token and a user, the activity finishes
 * with RESULT_OK and an intent holding them under EXTRA_KEY_TOKEN and EXTRA_KEY_USER_IDENTIFIER. A
 * register link lacking either value falls through to the base client, which shows the
 * unhandled-path error, since it matches none of cancel, forbidden or done.
 */
package uk.co.dalnotra.reader.ui.kodiak;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uk.co.dalnotra.reader.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.mobapi.MobApiClient;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.ReaderUtils;

public class RegisterActivity extends KodiakActivity {

    @Override
    protected final boolean isFormPath(final String identifier) {
        return "register".equals(identifier);
    }

    @Override
    protected final void loadForm() {
        // Add params for device_info, platform, app_version, app_id and device_id.
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("device_info", ReaderUtils.getDeviceInfo()));
        params.add(new Pair<String, String>("platform", "a"));
        params.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(
                R.integer.app_version))));
        params.add(new Pair<String, String>("app_id", getPackageName()));
        // The device id is read through the application instance rather than this activity.
        params.add(new Pair<String, String>("device_id", DeviceInfo.getDeviceId(BearApplication.getInstance())));
        final String paramString;
        try {
            paramString = MobApiClient.encodeParams(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            showError(getString(R.string.kodiak_dialog_utf8_error));
            return;
        }

        final String targetUrl = buildUrl("/register/?" + paramString);

        webView.loadUrl(targetUrl);
    }

    @Override
    protected final int getErrorTitle() {
        return R.string.kodiak_dialog_title_register_failed;
    }

    @Override
    protected final WebViewClient createWebViewClient() {
        return new RegisterWebViewClient();
    }

    /** The web view client for the RegisterActivity to use */
    protected final class RegisterWebViewClient extends KodiakWebViewClient {

        protected RegisterWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            final Uri uri = Uri.parse(url);
            if ("kodiak".equals(uri.getScheme())) {
                final String specificPart = uri.getSchemeSpecificPart();
                // Requiring "register?" means a bare kodiak:register with no query goes straight
                // to the base client.
                if (specificPart != null && specificPart.startsWith("register?")) {
                    final Intent resultIntent = parseResultQuery(uri.getEncodedQuery());
                    if (resultIntent != null) {
                        setResult(RESULT_OK, resultIntent);
                        finish();
                        return true;
                    }
                }
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

    }

    /**
     * Example: "token=ab%2Fc&user=u1&message=Hi" gives token "ab/c" and user "u1"; message is
     * ignored here. If a key repeats, the last occurrence wins, and any decode failure returns
     * null.
     */
    private static Intent parseResultQuery(final String query) {
        if (query == null) {
            return null;
        }
        // query of the form token=abc&user=xyz&message...
        final String[] params = query.split("&");
        String token = null;
        String userId = null;
        for (final String each : params) {
            if (each.startsWith("token=")) {
                try {
                    // 6 is the length of "token="; 5 below is the length of "user=".
                    token = URLDecoder.decode(each.substring(6), "utf-8");
                } catch (final UnsupportedEncodingException e) {
                    return null;
                }
            }
            if (each.startsWith("user=")) {
                try {
                    userId = URLDecoder.decode(each.substring(5), "utf-8");
                } catch (final UnsupportedEncodingException e) {
                    return null;
                }
            }
        }
        // Both values are required; an empty value such as "token=" still counts as present
        // because it decodes to an empty string, not null.
        if (token == null || userId == null) {
            return null;
        }

        final Intent resultData = new Intent();
        resultData.putExtra(EXTRA_KEY_TOKEN, token);
        resultData.putExtra(EXTRA_KEY_USER_IDENTIFIER, userId);
        return resultData;
    }

}
