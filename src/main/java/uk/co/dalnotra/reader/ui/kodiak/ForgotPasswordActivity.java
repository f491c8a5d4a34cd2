/*
 * Opens the forgot-password page with a GET carrying device info, platform and app version in the
 * query string. Only pages identifying as forgot-password or forgot-password-done are accepted;
 * the base web view client and the generic error title cover everything else.
 */
package uk.co.dalnotra.reader.ui.kodiak;

import android.util.Pair;

import uk.co.dalnotra.reader.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.mobapi.MobApiClient;
import uk.co.dalnotra.reader.screen.ReaderUtils;

public class ForgotPasswordActivity extends KodiakActivity {

    @Override
    protected final boolean isFormPath(final String identifier) {
        return "forgot-password".equals(identifier)
                || "forgot-password-done".equals(identifier);
    }

    @Override
    protected final void loadForm() {
        // Add params for device_info, platform and app_version.
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("device_info", ReaderUtils.getDeviceInfo()));
        params.add(new Pair<String, String>("platform", "a"));
        params.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(
                R.integer.app_version))));
        final String paramString;
        try {
            // If encoding throws, an error dialog replaces the page and nothing is loaded.
            paramString = MobApiClient.encodeParams(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            showError(getString(R.string.kodiak_dialog_utf8_error));
            return;
        }

        // The parameters are already encoded, so they are appended straight after the "?".
        webView.loadUrl(buildUrl("/forgot-password/?" + paramString));
    }

    @Override
    protected final int getErrorTitle() {
        return R.string.kodiak_dialog_title_generic_failure;
    }

}
