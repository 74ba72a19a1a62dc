/*
 * Declares the seqtk_comp operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkComp extends SeqtkOperators("seqtk_comp")
