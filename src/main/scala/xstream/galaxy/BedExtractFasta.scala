/*
 * Singleton BedExtractFasta, a GenomeStreams built from bed_extract_fasta, registered in Catalog.
 */
package xstream.galaxy

object BedExtractFasta extends GenomeStreams("bed_extract_fasta")
