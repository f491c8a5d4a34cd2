/*
 * Runs a username/password style login against mobapi in the background and hands the outcome to a
 * caller-supplied callback. A LoginTask is configured through its static setters with an API
 * method name, a ParamsContributor and a LoginCallback, then executed. doInBackground calls
 * performLogin, which sends the contributor's pairs plus device and app identifiers through
 * MobApiClient.request and reads the response's first line. The resulting tokens or error message
 * are stored in task fields and delivered from onPostExecute. paramsFiller and callback must be
 * set before execution, because both are dereferenced without null checks.
 */
package uk.co.dalnotra.reader.mobapi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import uk.co.dalnotra.reader.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.ReaderUtils;

/**
 * Interacts with mobapi for authentication purposes
 */
public final class LoginManager {
    /**
     * Callback that initiators of a login attempt can set in order to receive the result.
     *
     * Note that these callbacks will always be called on the UI thread.
     */
    public interface LoginCallback {
        void onResult(boolean bypass, String authToken, String secondaryAuthToken);
        void onError(String error);
    }

    /**
     * Abstracting the parameters (so that different calls/endpoints can use different ones).
     *
     * This doesn't need to specify "apiMethod", but it *does* need to specify any api method
     * specific parameters (eg username/password).
     */
    public interface ParamsContributor {
        /**
         * Implementations append their pairs to the supplied list; performLogin then adds the
         * device and app pairs after them, so contributor pairs always come first in the request.
         */
        void addParameters(List<Pair<String, String>> params);
    }

    /**
     * Parameter object for username/password authentication.
     */
    public final static class LoginCredentials implements ParamsContributor {
        public String email;
        public String password;

        @Override
        public final void addParameters(List<Pair<String, String>> params) {
            // The fields are copied as they are at the time the task runs, so changing them after
            // execution has started may or may not affect the request.
            params.add(new Pair<>("email", email));
            params.add(new Pair<>("password", password));
        }
    }

    /**
     * Background task that sends a login request to mobapi and reports the result
     * to the configured callback.
     */
    public static final class LoginTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Result fields read by onPostExecute; token and secondaryToken are only assigned on an
         * accepted response, and bypass is forwarded to onResult unchanged.
         */
        boolean bypass = false;
        String token = null;
        String secondaryToken = null;
        private LoginCallback callback;
        private ParamsContributor paramsFiller;

        private String errorMessage;
        private String apiMethod;
        private boolean expectsExtra;
        /**
         * String resource used for LOGIN_REJECTED when the JSON has no error_msg;
         * useXpRejectedMessage replaces the default.
         */
        private int rejectedMessageId = R.string.error_invalid_username_or_password;

        /**
         * Callers configure the task with the static setters below.
         */
        public LoginTask() {} // specified paramsFiller must be used

        /**
         * Returns true only for a first line starting with LOGIN_ACCEPTED: that has the expected
         * number of colon-separated parts; every false path sets errorMessage first.
         */
        private Boolean performLogin() {
            Context context = BearApplication.getInstance();
            List<Pair<String, String>> params = new ArrayList<>();
            paramsFiller.addParameters(params);
            params.add(new Pair<>("device_info", ReaderUtils.getDeviceInfo()));
            params.add(new Pair<>("platform", "a"));
            params.add(new Pair<>("app_version", Integer.toString(BearApplication.getInstance().getResources().getInteger(R.integer.app_version))));
            params.add(new Pair<>("app_id", BearApplication.getInstance().getPackageName()));
            params.add(new Pair<>("device_id", DeviceInfo.getDeviceId(BearApplication.getInstance())));

            MobApiClient.MobApiResponse response;
            try {
                // For either exception the exception message is preferred, and a resource string
                // is used only when getMessage returns null.
                response = MobApiClient.request(apiMethod, params);
            } catch (UnsupportedEncodingException e) {
                errorMessage = e.getMessage();
                if (errorMessage == null) {
                    errorMessage = context.getString(R.string.error_invalid_username_or_password);
                }
                return false;
            } catch (IOException e) {
                errorMessage = e.getMessage();
                if (errorMessage == null) {
                    errorMessage = context.getString(R.string.error_reading_response);
                }
                return false;
            }

            String code = response.firstLine;
            JSONObject jsonData = response.parseJson();
            if (code != null) {
                if (code.equals("LOGIN_REJECTED")) {
                    errorMessage = jsonData.optString("error_msg", context.getString(rejectedMessageId));
                    return false;
                } else if (code.startsWith("LOGIN_ACCEPTED:")) {
                    // With limit 3, any colons after the second one stay in the last part:
                    // "LOGIN_ACCEPTED:a:b:c" gives ["LOGIN_ACCEPTED", "a", "b:c"]. Without
                    // expectsExtra, "LOGIN_ACCEPTED:a:b" has 3 parts and is treated as an unknown
                    // response.
                    String[] codeSplit = code.split(":", 3);
                    if (codeSplit.length != (expectsExtra ? 3 : 2)) {
                        errorMessage = context.getString(R.string.error_unknown_response);
                        return false;
                    }
                    token = codeSplit[1];
                    if (expectsExtra) {
                        secondaryToken = codeSplit[2];
                    }
                    return true;
                } else if (code.equals("SITE_DISABLED")) {
                    errorMessage = jsonData.optString("error_msg", context.getString(R.string.error_site_disabled));
                    return false;
                } else {
                    errorMessage = context.getString(R.string.error_unknown_response);
                    return false;
                }
            }
            // Reached only when the response has no first line.
            errorMessage = context.getString(R.string.error_unknown_response);
            return false;
        }

        /**
         * The setters write straight into the task's private fields and return the value they set;
         * they must run before execute to take effect.
         */
        public static String setApiMethod(LoginTask task, String apiMethod) {
            task.apiMethod = apiMethod;
            return apiMethod;
        }

        public static LoginCallback setCallback(LoginTask task, LoginCallback callback) {
            task.callback = callback;
            return callback;
        }

        public static ParamsContributor setParamsFiller(LoginTask task, ParamsContributor paramsFiller) {
            task.paramsFiller = paramsFiller;
            return paramsFiller;
        }

        /**
         * There is no matching setter to clear the flag, so once enabled it stays on for that
         * task.
         */
        public static boolean enableExpectsExtra(LoginTask task) {
            task.expectsExtra = true;
            return true;
        }

        public static int useXpRejectedMessage(LoginTask task) {
            task.rejectedMessageId = R.string.error_login_rejected_xp;
            return R.string.error_login_rejected_xp;
        }

        @Override
        protected final Boolean doInBackground(Object... arg) {
            return performLogin();
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (result) {
                callback.onResult(bypass, token, secondaryToken);
            } else {
                // Ensures onError never receives null, even if some path left errorMessage unset.
                if (errorMessage == null) {
                    errorMessage = BearApplication.getInstance().getString(R.string.error_fallback);
                }
                callback.onError(errorMessage);
            }
        }
    }
}
