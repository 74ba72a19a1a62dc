/*
 * Singleton GroupTable, an IntervalOperators built from group_table, registered in Catalog.
 */
package xstream.galaxy

object GroupTable extends IntervalOperators("group_table")
