package uk.co.dalnotra.reader.ui.blob;

import android.os.Build;
import android.webkit.WebView;

/**
 * Base activity for blobs that display their content in a web view
 */
public abstract class BlobWebActivity extends BlobActivity {

    protected WebView webView;

    /**
     * Loads the given HTML template into the web view. The web view's width and height in dp are
     * formatted into the template.
     *
     * @param template The HTML template
     */
    protected final void loadHtmlTemplate(String template) {
        float density = getResources().getDisplayMetrics().density;
        // Converts pixels to dp; for example, 720 px at density 2.0 gives 360. Before the view is
        // laid out, both sizes are 0.
        float width = webView.getWidth() / density;
        float height = webView.getHeight() / density;

        webView.getSettings().setBuiltInZoomControls(true);
        // template is the format string and must take two floats: width, then height. The base URL
        // is the blob's root folder, so relative paths resolve against it.
        webView.loadDataWithBaseURL(
            publication.getUri(blob.root +
                "/"), String.format(template, width, height), "text/html", "utf-8", null);
    }

    /**
     * @return whether the web view can display SVG graphics
     */
    protected final Boolean isSvgSupported() {
        // KitKat and later always count as supported. Older versions depend on the RSVG or FSVG
        // features.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build
            .VERSION_CODES.KITKAT || navigator.hasFeature("RSVG") ||
               navigator.hasFeature("FSVG");
    }
}
