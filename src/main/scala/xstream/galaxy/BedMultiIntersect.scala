/*
 * Singleton BedMultiIntersect, a GenomeStreams built from bed_multi_intersect, registered in
 * Catalog.
 */
package xstream.galaxy

object BedMultiIntersect extends GenomeStreams("bed_multi_intersect")
