/*
 * Declares the seqtk_listhet operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkListhet extends SeqtkOperators("seqtk_listhet")
