/*
 * Singleton ReverseLines, an ExtendedText built from reverse_lines, registered in Catalog.
 */
package xstream.galaxy

object ReverseLines extends ExtendedText("reverse_lines")
