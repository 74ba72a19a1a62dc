/*
 * Singleton AddLine, an ExtendedText built from add_line, registered in Catalog.
 */
package xstream.galaxy

object AddLine extends ExtendedText("add_line")
