/*
 * Declares the seqtk_telo operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkTelo extends SeqtkOperators("seqtk_telo")
