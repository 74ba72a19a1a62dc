/*
 * Declares the seqtk_dropse operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkDropse extends SeqtkOperators("seqtk_dropse")
