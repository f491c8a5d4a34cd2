/*
 * Gives each AppCompat screen that extends it media-stream volume keys and a login check on every
 * resume, by overriding onCreate and onResume and calling super first in each.
 */
package uk.co.dalnotra.reader.core;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.dalnotra.reader.screen.DeviceInfo;

/**
 * AppCompat twin of BearActivity, for the screens that set their own Toolbar.
 */
public abstract class BaseActivity extends AppCompatActivity
{
  @Override public void onCreate(Bundle old)
  {
    super.onCreate(old);
    // Hardware volume keys change media volume while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override public void onResume()
  {
    super.onResume();
    // Checked on every resume, not only on create, so returning to the screen re-checks login.
    DeviceInfo.ensureLoggedIn(this);
  }
}
