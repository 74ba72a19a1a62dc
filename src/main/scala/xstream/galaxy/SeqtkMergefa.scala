/*
 * Declares the seqtk_mergefa operator by giving its name to SequencePairs.
 */
package xstream.galaxy

object SeqtkMergefa extends SequencePairs("seqtk_mergefa")
