/*
 * Shows the blob's single image in a WebView, with an optional caption and a close button. The
 * page is built only after the first layout pass, once the view's size is known. Both templates
 * have two %s slots for width and height, and write literal percent signs as %%.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

/**
 * An Activity to show a static image using HTML.
 */
public class BlobImageActivity extends BlobWebActivity
    implements View.OnClickListener {

  /** Return true to lock orientation. */
  @Override
  public final boolean isOrientationLocked() {
    return true;
  }

  /** Shows the caption and loads the image once the WebView has been laid out. */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // The caption text is set only when the reference has one.
    if (blob.reference.caption != null) {
      ((TextView) findViewById(R.id.blob_caption)).setText(blob.reference.caption);
    }
    webView = (WebView) findViewById(R.id.blob_html_webview);
    findViewById(R.id.blob_btn_close).setOnClickListener(this);

    webView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The listener removes itself on its first call, so the image page loads once.
        webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        // A ".svg" path in any case, on a device with SVG support, is shown in an object element.
        // Any other image becomes a centred, unrepeated background scaled to fit.
        if (blob.reference.path.toLowerCase().endsWith(".svg") && isSvgSupported()) {
          loadHtmlTemplate("<html style='width:%spx;height:%spx'>"
              + "<body style='margin:0;'>"
              + "<object style='width:100%%;height:100%%;'"
              + " type='image/svg+xml' data='" + blob.reference.path + "'>"
              + "</object>"
              + "</body></html>");
        } else {
          loadHtmlTemplate("<html style='width:%spx;height:%spx'>"
              + "<body style='margin:0;background-image:url("
              + blob.reference.path + ");background-size:contain;"
              + "background-position:center;background-repeat:no-repeat;'>"
              + "</body></html>");
        }
      }
    });
  }

}
