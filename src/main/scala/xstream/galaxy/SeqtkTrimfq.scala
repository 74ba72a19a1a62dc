/*
 * Declares the seqtk_trimfq operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkTrimfq extends SeqtkOperators("seqtk_trimfq")
