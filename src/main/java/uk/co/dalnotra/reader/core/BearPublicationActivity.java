/*
 * Abstract FragmentActivity base for screens that show one publication. onCreate requires a
 * publication code in the launching intent, then builds a BookStorage for it and loads its
 * PublicationManifest, which the PublicationHost getters return. The code is re-attached to each
 * intent passed to startActivityForResult.
 */
package uk.co.dalnotra.reader.core;

import android.content.Intent;
import android.os.Bundle;

import uk.co.dalnotra.reader.navigation.Provider;
import uk.co.dalnotra.reader.navigation.Settings;
import uk.co.dalnotra.reader.screen.BookStorage;

public abstract class BearPublicationActivity extends BearActivity implements PublicationHost
{
  public final static String NO_CODE = null;

  private String publicationCode;
  private Settings settings;

  public BookStorage publication;
  public PublicationManifest navigator;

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
    // A missing extras bundle or code fails before super.onCreate runs, so no further setup
    // happens without a publication.
    if (publicationCode == null)
    {
      throw new IllegalStateException("BearPublicationActivity created with no publication code");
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

  @Override public void startActivityForResult(Intent intent, int requestCode)
  {
    // Forwarding the code lets a started activity of this kind pass the same check in its own
    // onCreate.
    intent.putExtra("fs_publication_code", publicationCode);
    super.startActivityForResult(intent, requestCode);
  }
}
