/*
 * Downloads a publication's icon by product code through MobApiClient.openGetConnection and
 * decodes it into a Bitmap on the calling thread. It returns null if the connection cannot be
 * opened, the status is not 200, reading fails or the data does not decode.
 */
package uk.co.dalnotra.reader.mobapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class PublicationIconFetcher {
    public static Bitmap fetchIcon(String productCode) {
        HttpURLConnection conn;

        try {
            conn = MobApiClient.openGetConnection("download-publication-icon", productCode);
        } catch (IOException e) {
            return null;
        }

        Bitmap bitmap;

        try {
            // Every branch disconnects, because openGetConnection leaves that duty to the caller.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                bitmap = null;
                conn.disconnect();
            } else {
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
            }
        } catch (IOException e) {
            bitmap = null;
            conn.disconnect();
        }

        return bitmap;
    }
}
