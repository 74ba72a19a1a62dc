/*
 * Declares the sam_flagstat operator by giving its name to AlignmentStreams.
 */
package xstream.galaxy

object SamFlagstat extends AlignmentStreams("sam_flagstat")
