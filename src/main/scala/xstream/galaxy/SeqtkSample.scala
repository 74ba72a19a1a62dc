/*
 * Declares the seqtk_sample operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkSample extends SeqtkOperators("seqtk_sample")
