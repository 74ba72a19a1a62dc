/*
 * Singleton BaseDistribution, an ExtendedSequence built from base_distribution, registered in
 * Catalog.
 */
package xstream.galaxy

object BaseDistribution extends ExtendedSequence("base_distribution")
