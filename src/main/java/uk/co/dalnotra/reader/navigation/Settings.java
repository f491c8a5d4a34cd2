/*
 * Memberless marker interface; Provider implements it and publication activities create one.
 */
package uk.co.dalnotra.reader.navigation;

public interface Settings
{
}
