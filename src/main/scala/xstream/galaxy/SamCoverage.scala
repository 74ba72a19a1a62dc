/*
 * Declares the sam_coverage operator by giving its name to AlignmentStreams.
 */
package xstream.galaxy

object SamCoverage extends AlignmentStreams("sam_coverage")
