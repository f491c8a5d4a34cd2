/*
 * Empty Options implementation, usable wherever an Options value is expected.
 */
package uk.co.dalnotra.reader.navigation;

public final class DefaultOptions implements Options
{
}
