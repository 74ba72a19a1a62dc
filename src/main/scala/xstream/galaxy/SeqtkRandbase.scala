/*
 * Declares the seqtk_randbase operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkRandbase extends SeqtkOperators("seqtk_randbase")
