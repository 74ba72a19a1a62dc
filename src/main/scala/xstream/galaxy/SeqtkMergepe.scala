/*
 * Declares the seqtk_mergepe operator by giving its name to SequencePairs.
 */
package xstream.galaxy

object SeqtkMergepe extends SequencePairs("seqtk_mergepe")
