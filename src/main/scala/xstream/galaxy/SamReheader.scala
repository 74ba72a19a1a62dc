/*
 * Declares the sam_reheader operator by giving its name to AlignmentStreams.
 */
package xstream.galaxy

object SamReheader extends AlignmentStreams("sam_reheader")
