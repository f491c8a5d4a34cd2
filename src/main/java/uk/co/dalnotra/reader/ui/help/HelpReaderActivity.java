package uk.co.dalnotra.reader.ui.help;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.core.BaseActivity;

/** An activity shows html based information about the reader */
public class HelpReaderActivity extends BaseActivity {

  private WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.help_reader_activity);

      // add the listener to the button
      findViewById(R.id.help_btn_close).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // called when the button has been clicked
              finish();
          }
      });

      // set the content for the web view
      webView = (WebView) findViewById(R.id.help_webview);
      // Loads a page bundled in the app's assets under assets/help, so the help content is read
      // locally rather than fetched.
      webView.loadUrl("file:///android_asset/help/reader_help.html");
  }
}
