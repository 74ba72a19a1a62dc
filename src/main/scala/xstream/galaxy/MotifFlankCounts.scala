/*
 * Singleton MotifFlankCounts, an ExtendedGenomic built from motif_flank_counts, registered in
 * Catalog.
 */
package xstream.galaxy

object MotifFlankCounts extends ExtendedGenomic("motif_flank_counts")
