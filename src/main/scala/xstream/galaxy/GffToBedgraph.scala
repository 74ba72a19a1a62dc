/*
 * Singleton GffToBedgraph, a TableScience built from gff_to_bedgraph, registered in Catalog.
 */
package xstream.galaxy

object GffToBedgraph extends TableScience("gff_to_bedgraph")
