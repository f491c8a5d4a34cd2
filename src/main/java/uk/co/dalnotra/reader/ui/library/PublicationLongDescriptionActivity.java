/*
 * Shows one publication's title, optional subtitle, long description and cover icon. The
 * Publication arrives as a serializable intent extra, its fields are substituted into an HTML
 * template read from assets, and the result is rendered in a WebView. A menu item closes the
 * screen, and onDestroy detaches and destroys the WebView.
 */
package uk.co.dalnotra.reader.ui.library;

import android.app.ActionBar;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import uk.co.dalnotra.reader.R;

import java.io.IOException;

import uk.co.dalnotra.reader.core.BearActivity;
import uk.co.dalnotra.reader.database.PublicationStore;
import uk.co.dalnotra.reader.screen.CoverIcon;
import uk.co.dalnotra.reader.screen.ReaderUtils;

public class PublicationLongDescriptionActivity extends BearActivity {

  private PublicationStore.Publication publication;

  private WebView descriptionView;

  /**
   * When the asset cannot be read, it falls back to a minimal built-in template with the same two
   * placeholders, so the replacements still find their targets.
   */
  private String loadTemplate() {
    AssetManager am = getAssets();
    try {
      return ReaderUtils.readStream(am.open("html/long_description_template.html"));
    } catch (IOException e) {
      return "<html><body>TITLEBLOCK\nDESCRIPTIONBLOCK</body></html>";
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the extra is missing this is null, and the field reads below then throw.
    publication = (PublicationStore.Publication) getIntent().getSerializableExtra("pubentity");

    ActionBar actionBar = getActionBar();
    actionBar.setDisplayUseLogoEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setLogo(R.drawable.icon_nimbl_text);

    setContentView(R.layout.library_long_description_activity);

    descriptionView = (WebView) findViewById(R.id.description_webview);
    // The subtitle heading is added only when the subtitle is non-null and non-empty, and a null
    // description becomes empty text. For example, title "A" with subtitle "B" gives
    // "<h1>A</h1><h2>B</h2>".
    String html = loadTemplate().replace("TITLEBLOCK",
        (publication.subtitle != null && !"".equals(publication.subtitle)) ?
            String.format("<h1>%s</h1><h2>%s</h2>", publication.title, publication.subtitle) :
            String.format("<h1>%s</h1>", publication.title))
            .replace("DESCRIPTIONBLOCK", (publication.longDescription != null) ? publication.longDescription : "");
    // The base URL places the page inside the assets html folder, so relative references in the
    // template resolve there.
    descriptionView.loadDataWithBaseURL("file:///android_asset/html/long_description.html", html, "text/html", "utf-8", null);

    ((ImageView)findViewById(R.id.publication_icon)).setImageBitmap(
        CoverIcon.loadCoverIcon(publication.code));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.library_long_description_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (descriptionView != null) {
      // Replacing the content view detaches the WebView first, because destroy is meant for a view
      // that is no longer attached.
      setContentView(new View(this));
      descriptionView.removeAllViews();
      descriptionView.destroy();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    switch (item.getItemId()) {
      case R.id.kodiak_close:
        finish();
        consumed = true;
        break;
      default:
        consumed = super.onOptionsItemSelected(item);
    }

    return consumed;
  }
}
