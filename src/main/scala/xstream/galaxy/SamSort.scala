/*
 * Declares the sam_sort operator by giving its name to AlignmentStreams.
 */
package xstream.galaxy

object SamSort extends AlignmentStreams("sam_sort")
