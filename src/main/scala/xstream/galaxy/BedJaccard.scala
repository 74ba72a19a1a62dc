/*
 * Singleton BedJaccard, an IntervalPairs built from bed_jaccard, registered in Catalog.
 */
package xstream.galaxy

object BedJaccard extends IntervalPairs("bed_jaccard")
