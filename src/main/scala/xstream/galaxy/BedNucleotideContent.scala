/*
 * Singleton BedNucleotideContent, a GenomeStreams built from bed_nucleotide_content, registered in
 * Catalog.
 */
package xstream.galaxy

object BedNucleotideContent extends GenomeStreams("bed_nucleotide_content")
