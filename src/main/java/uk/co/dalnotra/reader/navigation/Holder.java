/*
 * Holds one shared, memberless Sentinel instance in a public static field.
 */
package uk.co.dalnotra.reader.navigation;

public class Holder
{
  public static Sentinel sentinel = new Sentinel();

  public final static class Sentinel
  {
    // Always empty.
  }
}
