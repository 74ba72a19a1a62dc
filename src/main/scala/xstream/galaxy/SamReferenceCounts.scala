/*
 * Declares the sam_reference_counts operator by giving its name to AlignmentStreams.
 */
package xstream.galaxy

object SamReferenceCounts extends AlignmentStreams("sam_reference_counts")
