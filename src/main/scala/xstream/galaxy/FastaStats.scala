/*
 * Singleton FastaStats, an ExtendedSequence built from fasta_stats, registered in Catalog.
 */
package xstream.galaxy

object FastaStats extends ExtendedSequence("fasta_stats")
