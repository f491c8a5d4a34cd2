/*
 * Shows the credits as a dialog whose body is a WebView loading a bundled HTML asset.
 */
package uk.co.dalnotra.reader.ui.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import uk.co.dalnotra.reader.R;

public final class CreditsDialogFragment extends DialogFragment {

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    WebView webView = new WebView(getActivity());

    webView.loadUrl("file:///android_asset/html/credits.html");

    return new AlertDialog.Builder(getActivity())
        .setView(webView)
        .setPositiveButton(R.string.dialog_ok, null)
        .create();
  }

}
