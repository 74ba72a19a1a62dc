/*
 * Singleton CodonCount, an ExtendedSequence built from codon_count, registered in Catalog.
 */
package xstream.galaxy

object CodonCount extends ExtendedSequence("codon_count")
