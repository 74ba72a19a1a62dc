/*
 * A singleton IntervalOperators built from the string "bed_merge"; it adds no members of its own.
 */
package xstream.galaxy

object BedMerge extends IntervalOperators("bed_merge")
