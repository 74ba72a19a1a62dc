/*
 * Declares the seqtk_cutN operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkCutN extends SeqtkOperators("seqtk_cutN")
