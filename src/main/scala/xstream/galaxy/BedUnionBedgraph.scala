/*
 * Singleton BedUnionBedgraph, a GenomeStreams built from bed_union_bedgraph, registered in
 * Catalog.
 */
package xstream.galaxy

object BedUnionBedgraph extends GenomeStreams("bed_union_bedgraph")
