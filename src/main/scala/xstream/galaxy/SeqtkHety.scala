/*
 * Declares the seqtk_hety operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkHety extends SeqtkOperators("seqtk_hety")
