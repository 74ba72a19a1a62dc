/*
 * Singleton BedIntersect, an IntervalPairs built from bed_intersect, registered in Catalog.
 */
package xstream.galaxy

object BedIntersect extends IntervalPairs("bed_intersect")
