/*
 * Singleton ExpandColumns, an IntervalOperators built from expand_columns, registered in Catalog.
 */
package xstream.galaxy

object ExpandColumns extends IntervalOperators("expand_columns")
