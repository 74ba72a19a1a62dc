/*
 * A singleton IntervalOperators built from the string "bed_flank"; it adds no members of its own.
 */
package xstream.galaxy

object BedFlank extends IntervalOperators("bed_flank")
