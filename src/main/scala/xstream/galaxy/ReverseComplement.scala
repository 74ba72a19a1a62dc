/*
 * Singleton ReverseComplement, an ExtendedSequence built from reverse_complement, registered in
 * Catalog.
 */
package xstream.galaxy

object ReverseComplement extends ExtendedSequence("reverse_complement")
