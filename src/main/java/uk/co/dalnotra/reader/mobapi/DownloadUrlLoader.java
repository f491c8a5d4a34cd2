/*
 * Asks the MobApi for a download URL for one publication version on a background thread, then
 * queues that URL with Android's DownloadManager to the given destination. The response's first
 * line decides between an authorised download that carries the auth token as a cookie, a plain
 * one, and a failure. DownloadCallback receives the download id or an error message on the main
 * thread.
 */
package uk.co.dalnotra.reader.mobapi;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.screen.ReaderPrefs;

public final class DownloadUrlLoader {
    public static final class DownloadUrlTask extends AsyncTask<Void, Void, Boolean> {

        /** The publication code (name). */
        private final String publicationCode;
        /** The publication version number. */
        private final int version;
        /** The download title. */
        private final String title;
        /** The URI to download to. */
        private final Uri destination;
        /** The download callback. */
        private final DownloadCallback callback;

        /**
         * Written in the background step and read in onPostExecute. downloadId is meaningful only
         * after a successful enqueue, and errorMessage only after a failure.
         */
        private long downloadId;
        private String errorMessage;

        /**
         * Create a new DownloadUrlTask.
         *
         * @param publicationCode The publication code (name).
         * @param version         The publication version number.
         * @param title           The download title.
         * @param destination     The URI to download to.
         * @param callback        The download callback.
         */
        public DownloadUrlTask(String publicationCode,
                               int version,
                               String title,
                               Uri destination,
                               DownloadCallback callback) {

            this.publicationCode = publicationCode;
            this.version = version;
            this.title = title;
            this.destination = destination;
            this.callback = callback;
        }

        private Boolean startDownload() {
            // The application context is used throughout, so the task holds no Activity.
            Context ctx = BearApplication.getInstance();
            // The token may be null; it is still passed to the URL request, and the cookie below
            // is added only when it is present.
            String token = ReaderPrefs.getAuthToken(ctx);
            List<Pair<String, String>> urlRequestParams;

            urlRequestParams = new ArrayList<>();
            urlRequestParams.add(new Pair<>("token", token));
            urlRequestParams.add(new Pair<>("platform", ""));
            urlRequestParams.add(new Pair<>("publication_code", this.publicationCode));
            // The version is sent as a decimal string; for example, 3 becomes "3".
            urlRequestParams.add(new Pair<>("publication_version",
                    Integer.toString(this.version)));

            MobApiClient.MobApiResponse response;

            try {
                response = MobApiClient.request("get-download-url", urlRequestParams);
            } catch (IOException e) {
                errorMessage = e.getMessage();
                // Some IOExceptions carry no message, and this fallback keeps the callback from
                // receiving null.
                if (errorMessage == null) {
                    errorMessage = "An unidentified error occurred";
                }

                return Boolean.FALSE;
            }

            // The text after the prefix is the URL. "TOKEN:" asks for the auth cookie, "PLAIN:"
            // for none, and any other first line fails.
            String firstLine = response.firstLine;

            if (firstLine.startsWith("TOKEN:")) {
                String url = firstLine.substring("TOKEN:".length());

                DownloadManager mgr = (DownloadManager)
                        BearApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                if (token != null) {
                    // The download request sends the auth token as a cookie, in the same form as
                    // the API parameter.
                    request.addRequestHeader("Cookie", "token=" + token);
                }

                // The description joins code and version, so "abc" version 3 gives "abc_3". The
                // download is hidden from the Downloads UI, kept off roaming, and allowed over
                // Wi-Fi or mobile.
                request.setDescription(this.publicationCode + "_" + this.version)
                        .setTitle(this.title)
                        .setVisibleInDownloadsUi(false)
                        .setAllowedOverRoaming(false)
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                                DownloadManager.Request.NETWORK_MOBILE)
                        .setDestinationUri(this.destination);

                // enqueue returns the id that is passed to onDownloadStarted to track the
                // download.
                this.downloadId = mgr.enqueue(request);
                return Boolean.TRUE;
            } else if (firstLine.startsWith("PLAIN:")) {
                String url = firstLine.substring("PLAIN:".length());

                DownloadManager mgr = (DownloadManager)
                        BearApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setDescription(this.publicationCode + "_" + this.version)
                        .setTitle(this.title)
                        .setVisibleInDownloadsUi(false)
                        .setAllowedOverRoaming(false)
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                                DownloadManager.Request.NETWORK_MOBILE)
                        .setDestinationUri(this.destination);

                this.downloadId = mgr.enqueue(request);
                return Boolean.TRUE;
            } else {
                // The whole unrecognised first line is kept in the message.
                errorMessage = "Download failed with error response " + firstLine;
                return Boolean.FALSE;
            }
        }

        @Override
        protected final Boolean doInBackground(Void... unused) {
            // AsyncTask runs this on a worker thread, and its result goes to onPostExecute on the
            // main thread.
            return startDownload();
        }

        @Override
        protected final void onPostExecute(Boolean success) {
            // startDownload returns only Boolean.TRUE or Boolean.FALSE, so unboxing here never
            // meets null.
            if (success) {
                callback.onDownloadStarted(this.downloadId);
            } else {
                callback.onDownloadFailed(errorMessage);
            }
        }
    }

    public interface DownloadCallback {
        /**
         * Called if download started successfully.
         *
         * @param downloadId The download task ID.
         */
        void onDownloadStarted(long downloadId);

        /**
         * Called if the download could not be started.
         *
         * @param errorMessage An error message
         */
        void onDownloadFailed(String errorMessage);
    }
}
