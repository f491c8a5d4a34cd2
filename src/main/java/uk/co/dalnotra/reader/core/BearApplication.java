/*
 * Application subclass that keeps a static handle to itself and, at start-up, compares the app
 * version stored in the "reader" preferences with the resource value, calling
 * ReaderPrefs.setAppVersion with the resource value whenever the two differ.
 */
package uk.co.dalnotra.reader.core;

import android.app.Application;
import android.content.SharedPreferences;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.mobapi.background.SyncAccountHelper;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.ReaderPrefs;

public class BearApplication extends Application
{
  /**
   * Assigned in onCreate, so it is null until the application has been created.
   */
  private static BearApplication instance;

  public static BearApplication getInstance()
  {
    return instance;
  }

  @Override public void onCreate()
  {
    super.onCreate();
    instance = this;
    
    SharedPreferences preferences = getSharedPreferences("reader", MODE_PRIVATE);
    int storedVersion = preferences.getInt("app-version", 0);

    // In case we have a version mismatch between the shared preferences and what's in the app resources...
    int appVersion = getResources().getInteger(R.integer.app_version);
    if (storedVersion > appVersion)
    {
      ReaderPrefs.setAppVersion(this, appVersion);
    }
    if (storedVersion < appVersion)
    {
      // app is upgraded
      if (storedVersion < 0x0020)
      {
        // Runs only on an upgrade from a stored version below 0x0020, and only when an auth token
        // exists.
        if (DeviceInfo.hasAuthToken(this))
        {
          SyncAccountHelper.ensureSyncAccount(this);
        }
      }

      ReaderPrefs.setAppVersion(this, appVersion);
    }
  }
}
