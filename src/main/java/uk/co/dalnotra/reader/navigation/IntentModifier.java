/*
 * Single-method callback that receives an Intent and returns an Intent.
 */
package uk.co.dalnotra.reader.navigation;

import android.content.Intent;

public interface IntentModifier
{
  Intent decorateIntent(Intent intent);
}
