/*
 * Singleton BedMap, an IntervalPairs built from bed_map, registered in Catalog.
 */
package xstream.galaxy

object BedMap extends IntervalPairs("bed_map")
