/*
 * Singleton ColorspaceToFasta, an ExtendedSequence built from colorspace_to_fasta, registered in
 * Catalog.
 */
package xstream.galaxy

object ColorspaceToFasta extends ExtendedSequence("colorspace_to_fasta")
