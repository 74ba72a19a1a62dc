/*
 * Declares the seqtk_seq operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkSeq extends SeqtkOperators("seqtk_seq")
