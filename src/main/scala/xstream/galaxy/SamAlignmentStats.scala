/*
 * Singleton SamAlignmentStats, an AlignmentStreams built from sam_alignment_stats, registered in
 * Catalog.
 */
package xstream.galaxy

object SamAlignmentStats extends AlignmentStreams("sam_alignment_stats")
