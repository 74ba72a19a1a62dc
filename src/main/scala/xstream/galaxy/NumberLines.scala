/*
 * Singleton NumberLines, an ExtendedText built from number_lines, registered in Catalog.
 */
package xstream.galaxy

object NumberLines extends ExtendedText("number_lines")
