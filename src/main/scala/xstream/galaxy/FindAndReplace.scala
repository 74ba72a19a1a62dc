/*
 * Singleton FindAndReplace, an ExtendedText built from find_and_replace, registered in Catalog.
 */
package xstream.galaxy

object FindAndReplace extends ExtendedText("find_and_replace")
