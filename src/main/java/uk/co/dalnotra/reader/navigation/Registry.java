/*
 * Final class with no fields, constructors or methods declared at all.
 */
package uk.co.dalnotra.reader.navigation;

public final class Registry
{
}
