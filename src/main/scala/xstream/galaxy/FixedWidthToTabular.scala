/*
 * Singleton FixedWidthToTabular, an ExtendedText built from fixed_width_to_tabular, registered in
 * Catalog.
 */
package xstream.galaxy

object FixedWidthToTabular extends ExtendedText("fixed_width_to_tabular")
