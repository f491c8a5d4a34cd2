/*
 * Abstract BaseActivity-based publication screen that requires a publication code in the launching
 * intent, builds a BookStorage and a loaded PublicationManifest from it, exposes both through
 * PublicationHost, and adds the code to every intent passed to startActivityForResult.
 */
package uk.co.dalnotra.reader.core;

import android.content.Intent;
import android.os.Bundle;

import uk.co.dalnotra.reader.navigation.Provider;
import uk.co.dalnotra.reader.navigation.Settings;
import uk.co.dalnotra.reader.screen.BookStorage;

public abstract class BearPublicationAppCompatActivity extends BaseActivity implements PublicationHost
{
  public BookStorage publication;

  public PublicationManifest navigator;
  private Settings settings;
  /**
   * Protected so subclasses can read it; assigned in onCreate before super.onCreate runs.
   */
  protected String publicationCode;

  @Override public final PublicationManifest getNavigator()
  {
    return navigator;
  }

  @Override public final BookStorage getPublication()
  {
    return publication;
  }

  @Override public void onCreate(Bundle old)
  {
    Bundle extras = getIntent().getExtras();
    publicationCode = extras != null ? extras.getString("fs_publication_code") : null;
    if (publicationCode == null)
    {
      // Thrown before super.onCreate when the extras bundle or the code is absent.
      throw new IllegalStateException("BearPublicationAppCompatActivity created with no publication code");
    }
    super.onCreate(old);
    publication = new BookStorage(this, publicationCode);
    navigator = PublicationManifest.load(publication);
    settings = new Provider();
  }

  @Override public void onPause()
  {
    super.onPause();
  }

  @Override public void onResume()
  {
    super.onResume();
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode)
  {
    intent.putExtra("fs_publication_code", publicationCode);
    super.startActivityForResult(intent, requestCode);
  }
}
