/*
 * Declares the seqtk_subseq operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkSubseq extends SeqtkOperators("seqtk_subseq")
