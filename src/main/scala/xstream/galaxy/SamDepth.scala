/*
 * Declares the sam_depth operator by giving its name to AlignmentStreams.
 */
package xstream.galaxy

object SamDepth extends AlignmentStreams("sam_depth")
