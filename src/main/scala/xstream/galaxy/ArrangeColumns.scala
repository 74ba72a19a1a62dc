/*
 * Singleton ArrangeColumns, an ExtendedText built from arrange_columns, registered in Catalog.
 */
package xstream.galaxy

object ArrangeColumns extends ExtendedText("arrange_columns")
