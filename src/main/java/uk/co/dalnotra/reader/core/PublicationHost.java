/*
 * Lets activities expose their loaded publication storage and its manifest.
 */
package uk.co.dalnotra.reader.core;

import uk.co.dalnotra.reader.screen.BookStorage;

public interface PublicationHost
{
  PublicationManifest getNavigator();
  BookStorage getPublication();
}
