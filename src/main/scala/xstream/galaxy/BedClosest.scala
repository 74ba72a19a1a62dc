/*
 * Singleton BedClosest, an IntervalPairs built from bed_closest, registered in Catalog.
 */
package xstream.galaxy

object BedClosest extends IntervalPairs("bed_closest")
