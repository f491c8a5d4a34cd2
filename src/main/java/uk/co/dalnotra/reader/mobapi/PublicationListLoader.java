/*
 * Loads the user's publication list from MobAPI in an AsyncTask and reports it to a
 * PublicationListCallback. The background step sends the token, app_version and platform
 * parameters through MobApiClient.request and turns the JSON reply into PublicationInfo objects.
 * Failures become a PublicationListResult carrying a message rather than an exception.
 * onPostExecute then calls onLoaded or onError on the UI thread, or nothing when no callback was
 * given.
 */
package uk.co.dalnotra.reader.mobapi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import uk.co.dalnotra.reader.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.ReaderPrefs;

public final class PublicationListLoader {
    /**
     * For each finished task, exactly one of these methods is called, and only when the task was
     * given a non-null callback.
     */
    public interface PublicationListCallback {
        void onLoaded(List<PublicationInfo> publications);

        void onError(String errorMessage);
    }

    public static final class PublicationInfo {
        public String publicationCode;
        public String title;
        public String subtitle;
        public String description;
        public String longDescription;
        public int serverVersion;
        public String purchaseId;
        public String sortTitle;

        /**
         * publication_code, title and server_version are required: a missing one throws
         * JSONException, and loadPublications then fails the whole list. subtitle, description and
         * long_description become null when they are absent or JSON null.
         */
        public PublicationInfo(JSONObject jsonObject) throws JSONException {
            publicationCode = jsonObject.getString("publication_code");
            title = jsonObject.getString("title");
            subtitle = jsonObject.isNull("subtitle") ?
                    null : jsonObject.getString("subtitle");
            description = jsonObject.isNull("description") ?
                    null : jsonObject.getString("description");
            longDescription = jsonObject.isNull("long_description") ?
                    null : jsonObject.getString("long_description");
            serverVersion = jsonObject.getInt("server_version");
            purchaseId = jsonObject.optString("purchase_id", null);
            sortTitle = jsonObject.optString("sort_title", null);

            if (sortTitle == null) {
                if (subtitle == null) {
                    sortTitle = title;
                } else {
                    sortTitle = String.format("%s\u001f%s", title, subtitle);
                }
            }
        }
    }

    /**
     * Carries the outcome from the background thread to onPostExecute: on success, publications is
     * set and errorMessage is null; error() builds the reverse, with success false.
     */
    private static final class PublicationListResult {
        boolean success;
        List<PublicationInfo> publications;
        String errorMessage;

        PublicationListResult(boolean success, 
                              List<PublicationInfo> publications, 
                              String errorMessage) {
            this.success = success;
            this.publications = publications;
            this.errorMessage = errorMessage;
        }

        public static PublicationListResult error(String errorMessage) {
            return new PublicationListResult(false, null, errorMessage);
        }
    }

    public static final class PublicationListTask
            extends AsyncTask<Void, Void, PublicationListResult> {
        /**
         * Whether to fetch assigned or available publications.
         */
        boolean available;
        /**
         * The listener callback.
         */
        PublicationListCallback callback;

        /**
         * Create a PublicationListTask.
         *
         * @param available If {@code true}, all publications available to the user are fetched.
         *                  If {@code false}, only those publications which are assigned (i.e.
         *                  those which can be downloaded immediately.)
         * @param callback  The listener callback.
         */
        public PublicationListTask(boolean available,
                                   PublicationListCallback callback) {
            super();
            this.available = available;
            this.callback = callback;
        }

        /**
         * Runs on the background thread and reports problems as error results instead of
         * exceptions: a missing token, a network or HTTP failure, a non-JSON reply and malformed
         * JSON.
         */
        private PublicationListResult loadPublications() {
            Context ctx = BearApplication.getInstance();
            String method;

            // No request is made without a stored auth token.
            if (!DeviceInfo.hasAuthToken(ctx)) {
                return PublicationListResult.error(
                        ctx.getString(R.string.error_mobapi_authentication_missing));
            } else if (available) {
                method = "get-available-publications";
            } else {
                method = "get-assigned-publications";
            }

            // The parameters are sent as form data in this order; app_version is the integer
            // resource written as decimal text.
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("token",
                    ReaderPrefs.getAuthToken(ctx)));
            params.add(new Pair<>("app_version",
                    Integer.toString(ctx.getResources().getInteger(R.integer.app_version))));
            // The platform parameter is sent empty.
            params.add(new Pair<>("platform", ""));

            // Make the web request
            MobApiClient.MobApiResponse response;

            try {
                response = MobApiClient.request(method, params);
            } catch (IOException e) {
                // request() already turns endpoint, certificate and 400 to 599 failures into
                // IOExceptions with readable messages, so the message is passed on as it is; a
                // null message gets a generic text.
                String error = e.getMessage();
                if (error == null) {
                    error = "An unidentified error occurred";
                }

                return PublicationListResult.error(error);
            }

            // The content type must equal "application/json" exactly. Any other reply counts as a
            // server error when its first line starts with "ERROR", and as an invalid reply
            // otherwise.
            if (!"application/json".equals(response.contentType)) {
                if (response.firstLine.startsWith("ERROR")) {
                    return PublicationListResult.error(
                            ctx.getString(R.string.error_mobapi_server_error));
                } else {
                    return PublicationListResult.error(
                            ctx.getString(R.string.error_mobapi_server_invalid));
                }
            }

            // Parse the publication list
            List<PublicationInfo> publications = new ArrayList<>();
            try {
                // The whole body is parsed here, not parseJson's text after the first line. For
                // available publications it must be an object with both an "assigned" and a
                // "purchasable" array, and assigned entries come first in the result. Otherwise it
                // is a bare array.
                if (this.available) {
                    JSONObject root = new JSONObject(response.body);
                    JSONArray assigned = root.getJSONArray("assigned");
                    JSONArray purchasable = root.getJSONArray("purchasable");
                    for (int i = 0; i < assigned.length(); ++i) {
                        publications.add(new PublicationInfo(assigned.getJSONObject(i)));
                    }
                    for (int i = 0; i < purchasable.length(); ++i) {
                        publications.add(new PublicationInfo(purchasable.getJSONObject(i)));
                    }
                } else {
                    JSONArray array = new JSONArray(response.body);
                    for (int i = 0; i < array.length(); ++i) {
                        publications.add(new PublicationInfo(array.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                // One bad entry discards the whole list instead of returning the entries parsed so
                // far.
                return PublicationListResult.error(
                        ctx.getString(R.string.error_mobapi_invalid_publication_list));
            }

            return new PublicationListResult(true, publications, null);
        }

        @Override
        protected final PublicationListResult doInBackground(Void... unused) {
            return loadPublications();
        }

        @Override
        protected final void onPostExecute(PublicationListResult result) {
            // Runs on the UI thread after doInBackground; loadPublications never returns null, so
            // result can be read directly.
            if (this.callback != null) {
                if (result.success) {
                    this.callback.onLoaded(result.publications);
                } else {
                    this.callback.onError(result.errorMessage);
                }
            }
        }
    }
}
