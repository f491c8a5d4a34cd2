/*
 * Sends requests to the MobAPI server set in ReaderPrefs over HttpURLConnection. request() opens a
 * POST with URL-encoded form parameters through openPostConnection. It turns bad-endpoint and
 * certificate failures into IOExceptions with readable messages, then reads the whole reply into a
 * MobApiResponse before disconnecting. openGetConnection instead returns an open GET connection
 * that the caller reads and disconnects itself. Every connection sends a Connection: close header
 * and a User-Agent built from the package and OS version, and keep-alive is turned off for the
 * process when the class is initialized.
 */
package uk.co.dalnotra.reader.mobapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import uk.co.dalnotra.reader.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.screen.ExceptionCauses;
import uk.co.dalnotra.reader.screen.ReaderPrefs;

public final class MobApiClient {
    static {
        // Disable HTTP keep-alive for all connections.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Parses the configured endpoint again to get only its host, which the certificate error
     * messages show; it throws MalformedURLException if the preference is not a valid URL, but
     * request() calls it only after that URL has already opened a connection.
     */
    private static String getEndpointHost()
            throws MalformedURLException {
        String mobApiEndpoint = ReaderPrefs.getMobapiEndpoint(BearApplication.getInstance());
        return new URL(mobApiEndpoint).getHost();

    }

    /**
     * Builds a string shaped like "<package>/<versionName> (<versionCode>) HttpURLConnection
     * Android/<release> (codename: <codename>; inc: <incremental>; sdk:<sdk>)"; if the package
     * lookup fails, "UNAVAILABLE" takes the place of the version name and code.
     */
    private static String buildUserAgent(Context context) {
        StringBuilder userAgentBuilder = new StringBuilder();
        userAgentBuilder.append(context.getPackageName());

        userAgentBuilder.append("/");
        try {
            PackageInfo pkgInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);

            userAgentBuilder.append(pkgInfo.versionName);

            userAgentBuilder.append(" (");
            userAgentBuilder.append(pkgInfo.versionCode);
            userAgentBuilder.append(")");
        } catch (PackageManager.NameNotFoundException e) {
            // Swallow exception, it doesn't matter too much just what comes out of this
            // method anyway.
            userAgentBuilder.append("UNAVAILABLE");
        }

        userAgentBuilder.append(" HttpURLConnection");
        userAgentBuilder.append(" Android/");
        userAgentBuilder.append(Build.VERSION.RELEASE).append(" (codename: ");
        userAgentBuilder.append(Build.VERSION.CODENAME).append("; ");
        userAgentBuilder.append("inc: ").append(Build.VERSION.INCREMENTAL).append("; ");
        userAgentBuilder.append("sdk:").append(Build.VERSION.SDK_INT);
        userAgentBuilder.append(")");

        return userAgentBuilder.toString();
    }

    /**
     * Joins the pairs as form data in list order, encoding each name and value as UTF-8 with
     * URLEncoder. For example, [("a","x y"),("b","1&2")] gives "a=x+y&b=1%262", and an empty list
     * gives an empty string. The output holds only ASCII characters, which openPostConnection
     * relies on when it sizes the body.
     */
    public static String encodeParams(List<Pair<String, String>> params)
            throws UnsupportedEncodingException {
        StringBuilder encodedParamsBuilder = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> param : params) {
            if (first) {
                first = false;
            } else {
                encodedParamsBuilder.append("&");
            }
            encodedParamsBuilder.append(URLEncoder.encode(param.first, "utf-8"));
            encodedParamsBuilder.append("=");
            encodedParamsBuilder.append(URLEncoder.encode(param.second, "utf-8"));
        }

        return encodedParamsBuilder.toString();
    }

    /**
     * Open the specified MobAPI GET method.
     *
     * @param method The method. No leading or trailing slashes.
     * @param args   Arguments; only the first one goes in the URL path.
     * @return A response. The caller MUST call disconnect() on this when done.
     * @throws IOException
     */
    static HttpURLConnection openGetConnection(String method, String... args)
            throws IOException {
        BearApplication app = BearApplication.getInstance();
        StringBuilder endpointUrl = new StringBuilder();

        // The endpoint is joined to the method with no separator, so it must end with "/"; method
        // "download-publication-icon" with code "P1" yields
        // "<endpoint>download-publication-icon/P1/".
        endpointUrl.append(ReaderPrefs.getMobapiEndpoint(app)).append(method).append("/");

        // args must hold at least one element, because args[0] is read without a check.
        endpointUrl.append(args[0]).append("/");

        URL url = new URL(endpointUrl.toString());
        // openConnection() only prepares the request; nothing is sent until the caller asks for
        // the response, so the headers set here still take effect.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("User-Agent", buildUserAgent(app));
        return connection;
    }

    /**
     * Make a post request, and returns the raw response.
     *
     * @param method The MobAPI method name.
     * @param params Pairs of parameter names and values.
     */
    public static MobApiResponse request(String method, List<Pair<String, String>> params)
            throws IOException {
        HttpURLConnection connection;
        try {
            // Failures while connecting, handshaking or writing the body surface here, because
            // writing the body is what opens the connection.
            connection = openPostConnection(method, params);
        } catch (MalformedURLException e) {
            String msg = String.format(
                    BearApplication.getInstance().getString(R.string.error_invalid_mobapi_setting_fmt),
                    ReaderPrefs.getMobapiEndpoint(BearApplication.getInstance()));
            throw new IOException(msg, e);
        } catch (SSLHandshakeException e) {
            // A missing trust anchor means the server's certificate chain does not lead to a
            // certificate the device trusts. The three checks run in this order, and a handshake
            // error that matches none of them is rethrown unchanged.
            if (e.getMessage().contains("Trust anchor for certification path not found")) {
                String msg = String.format(
                        BearApplication.getInstance().getString(R.string.error_invalid_certificate_fmt), getEndpointHost());
                throw new IOException(msg, e);
            } else if (ExceptionCauses.findCause(e, CertificateNotYetValidException.class) != null) {
                String msg = String.format(
                        BearApplication.getInstance().getString(R.string.error_certificate_future_start_fmt),
                        getEndpointHost());
                throw new IOException(msg, e);
            } else if (ExceptionCauses.findCause(e, CertificateExpiredException.class) != null) {
                String msg = String.format(
                        BearApplication.getInstance().getString(R.string.error_certificate_expired_fmt), getEndpointHost());
                throw new IOException(msg, e);
            } else {
                throw e;
            }
        }

        // MobApiResponse reads the status, headers and whole body in its constructor and keeps
        // only strings and an int, so the connection can be disconnected in finally on both
        // success and failure.
        try {
            return new MobApiResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns a connection whose request body has already been sent and whose response is still
     * unread. On any IOException during setup or writing, it disconnects before rethrowing, so the
     * caller owns the connection only on success.
     */
    private static HttpURLConnection openPostConnection(String method, List<Pair<String, String>> params)
            throws IOException {
        BearApplication app = BearApplication.getInstance();
        String endpointUrl = ReaderPrefs.getMobapiEndpoint(app) + method + "/";
        URL url = new URL(endpointUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", buildUserAgent(app));
            // Enabling output makes HttpURLConnection send the request as a POST.
            conn.setDoOutput(true);
            String postBody = encodeParams(params);

            // The encoded body is ASCII, so its character count equals its byte count.
            conn.setFixedLengthStreamingMode(postBody.length());
            // Fixed-length mode must be set before getOutputStream(), which opens the connection
            // and performs the TLS handshake for an HTTPS endpoint.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "ascii"));
            writer.write(postBody);
            writer.flush();
            // Closing the writer finishes the fixed-length body; the bytes written must match the
            // length declared above.
            writer.close();
            os.close();
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }

        return conn;
    }

    /**
     * Information about the server's response.
     */
    public static final class MobApiResponse {
        /**
         * The response status code.
         */
        int statusCode;
        /**
         * The response status message.
         */
        String statusMessage;
        /**
         * The response's content type.
         */
        String contentType;
        /**
         * The first line of the response body.
         */
        String firstLine;
        /**
         * The response's entire body.
         */
        String body;

        /**
         * Create an MobApiResponse by reading a response from a connection. Status codes
         * from 400 to 599 are reported as an IOException.
         *
         * @param connection The connection to read.
         * @throws IOException If reading the response fails.
         */
        private MobApiResponse(HttpURLConnection connection)
                throws IOException {
            try {
                // The response is first read here. An EOFException with no message is reported as
                // the server having disconnected; any other EOFException is rethrown as it is.
                statusCode = connection.getResponseCode();
            } catch (EOFException e) {
                if (e.getMessage() == null) {
                    throw new IOException("The remote server disconnected", e);
                } else {
                    throw e;
                }
            }
            statusMessage = connection.getResponseMessage();
            contentType = connection.getContentType();

            // This check runs before getInputStream(), so for codes 400 to 599 the body is never
            // read; every other code, including 3xx, goes on to read the body.
            if (statusCode >= 400 && statusCode < 600) {
                throw new IOException("The server responded with error code " + statusCode + " " +
                        statusMessage);
            }

            // The body is decoded with the platform default charset and read line by line.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            StringBuilder bodyBuilder = new StringBuilder();

            String line;
            // Lines are rejoined with the system line separator and the last line ending is
            // dropped. With separator "\n", a body "OK\n{}\n" gives firstLine "OK" and body
            // "OK\n{}". The first line stays in body, and an empty body leaves firstLine null and
            // body empty.
            while ((line = reader.readLine()) != null) {
                if (firstLine == null) {
                    firstLine = line;
                } else {
                    bodyBuilder.append(System.getProperty("line.separator"));
                }
                bodyBuilder.append(line);
            }
            reader.close();
            body = bodyBuilder.toString();
        }

        /**
         * Returns the response's body parsed as JSON, or a blank {@code JSONObject} upon
         * error.
         */
        public final JSONObject parseJson() {
            // Skips the first line and its separator and parses the rest. With firstLine "OK" and
            // separator "\n", the body "OK\n{"a":1}" starts its JSON at index 3. If nothing
            // follows the first line, or the body is empty, no parse is tried.
            int jsonStartIndex = (firstLine == null ? 0 : firstLine.length()) +
                    System.getProperty("line.separator").length();
            String bodyJson = (jsonStartIndex < body.length()) ?
                    body.substring(jsonStartIndex) :
                    null;

            JSONObject json;

            if (bodyJson == null) {
                json = new JSONObject();
            } else {
                try {
                    json = new JSONObject(bodyJson);
                } catch (JSONException e) {
                    json = new JSONObject();
                }
            }

            return json;
        }
    }
}
