/*
 * Base activity that routes the hardware volume keys to the music stream and calls
 * DeviceInfo.ensureLoggedIn with itself on every resume.
 */
package uk.co.dalnotra.reader.core;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import uk.co.dalnotra.reader.screen.DeviceInfo;

public abstract class BearActivity extends FragmentActivity
{
  @Override public void onCreate(Bundle old)
  {
    super.onCreate(old);
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }
  
  @Override public void onResume()
  {
    super.onResume();
    DeviceInfo.ensureLoggedIn(this);
  }
}
