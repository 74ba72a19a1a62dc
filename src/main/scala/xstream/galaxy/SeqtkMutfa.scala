/*
 * Declares the seqtk_mutfa operator by giving its name to SequencePairs.
 */
package xstream.galaxy

object SeqtkMutfa extends SequencePairs("seqtk_mutfa")
