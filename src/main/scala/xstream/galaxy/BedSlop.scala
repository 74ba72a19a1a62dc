/*
 * A singleton IntervalOperators built from the string "bed_slop"; it adds no members of its own.
 */
package xstream.galaxy

object BedSlop extends IntervalOperators("bed_slop")
