/*
 * A singleton IntervalOperators built from the string "bed_spacing"; it adds no members of its
 * own.
 */
package xstream.galaxy

object BedSpacing extends IntervalOperators("bed_spacing")
