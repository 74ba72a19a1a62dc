/*
 * Singleton PileupInterval, an ExtendedGenomic built from pileup_interval, registered in Catalog.
 */
package xstream.galaxy

object PileupInterval extends ExtendedGenomic("pileup_interval")
