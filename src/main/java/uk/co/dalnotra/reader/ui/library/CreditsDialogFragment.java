package uk.co.dalnotra.reader.ui.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.b.i;
import android.webkit.WebView;

import uk.co.dalnotra.reader.R;

public final class CreditsDialogFragment extends i {

  @Override
  public final Dialog b() {
    WebView webView = new WebView(g());

    // The credits page comes from bundled assets. The OK button has no listener, so it only
    // dismisses the dialog.
    webView.loadUrl("file:///android_asset/html/credits.html");

    return new AlertDialog.Builder(g())
        .setView(webView)
        .setPositiveButton(R.string.dialog_ok, null)
        .create();
  }

}
