/*
 * Singleton BedCoverage, an IntervalPairs built from bed_coverage, registered in Catalog.
 */
package xstream.galaxy

object BedCoverage extends IntervalPairs("bed_coverage")
