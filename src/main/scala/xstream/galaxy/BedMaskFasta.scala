/*
 * Singleton BedMaskFasta, a GenomeStreams built from bed_mask_fasta, registered in Catalog.
 */
package xstream.galaxy

object BedMaskFasta extends GenomeStreams("bed_mask_fasta")
