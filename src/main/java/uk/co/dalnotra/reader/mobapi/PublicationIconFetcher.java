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
            new StringBuilder("Connection error from download-publication-icon: ")
                    .append(e.getMessage());
            return null;
        }

        Bitmap bitmap;

        try {
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                new StringBuilder("Error ").append(responseCode)
                        .append(" while retrieving bitmap from ")
                        .append(conn.getURL());

                bitmap = null;
                conn.disconnect();
            } else {
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
            }
        } catch (IOException e) {
            new StringBuilder("Read error from download-publication-icon: ")
                    .append(e.getMessage());
            bitmap = null;
            conn.disconnect();
        }

        return bitmap;
    }
}
