/*
 * Memberless marker interface with no methods; DefaultOptions implements it.
 */
package uk.co.dalnotra.reader.navigation;

public interface Options
{
}
