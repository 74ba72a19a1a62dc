/*
 * Declares the split_paired_reads operator by giving its name to ExtendedGenomic.
 */
package xstream.galaxy

object SplitPairedReads extends ExtendedGenomic("split_paired_reads")
