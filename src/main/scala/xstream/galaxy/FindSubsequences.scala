/*
 * Singleton FindSubsequences, an ExtendedSequence built from find_subsequences, registered in
 * Catalog.
 */
package xstream.galaxy

object FindSubsequences extends ExtendedSequence("find_subsequences")
