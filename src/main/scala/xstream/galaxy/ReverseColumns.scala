/*
 * Singleton ReverseColumns, a TableScience built from reverse_columns, registered in Catalog.
 */
package xstream.galaxy

object ReverseColumns extends TableScience("reverse_columns")
