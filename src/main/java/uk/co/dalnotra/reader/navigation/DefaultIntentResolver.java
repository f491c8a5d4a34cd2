/*
 * Implements IntentModifier with a resolver that ignores both its context and the intent it is
 * given, so every call to decorateIntent yields null.
 */
package uk.co.dalnotra.reader.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Picks the screen to open after login from the login intent. Nothing puts a forward target into
 * that intent, so there is never one to open: null lets the caller go to its default screen.
 */
public final class DefaultIntentResolver implements IntentModifier
{
  public DefaultIntentResolver(Context context)
  {
  }

  @Override public Intent decorateIntent(Intent intent)
  {
    return null;
  }
}
