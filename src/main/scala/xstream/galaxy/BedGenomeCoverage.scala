/*
 * A singleton IntervalOperators built from the string "bed_genome_coverage"; it adds no members of
 * its own.
 */
package xstream.galaxy

object BedGenomeCoverage extends IntervalOperators("bed_genome_coverage")
