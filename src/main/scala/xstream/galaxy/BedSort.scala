/*
 * A singleton IntervalOperators built from the string "bed_sort"; it adds no members of its own.
 */
package xstream.galaxy

object BedSort extends IntervalOperators("bed_sort")
