/*
 * A singleton IntervalOperators built from the string "bed_complement"; it adds no members of its
 * own.
 */
package xstream.galaxy

object BedComplement extends IntervalOperators("bed_complement")
