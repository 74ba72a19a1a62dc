/*
 * Declares the sam_to_fastq operator by giving its name to AlignmentStreams.
 */
package xstream.galaxy

object SamToFastq extends AlignmentStreams("sam_to_fastq")
