/*
 * Singleton BedSubtract, an IntervalPairs built from bed_subtract, registered in Catalog.
 */
package xstream.galaxy

object BedSubtract extends IntervalPairs("bed_subtract")
