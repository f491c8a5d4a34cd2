/*
 * Settings implementation without own methods, exposing one shared empty Placeholder instance.
 */
package uk.co.dalnotra.reader.navigation;

public final class Provider implements Settings
{
  public static Placeholder placeholder = new Placeholder();

  public final static class Placeholder
  {
    // Always empty.
  }
}
