/*
 * Declares the seqtk_fqchk operator by giving its name to SeqtkOperators.
 */
package xstream.galaxy

object SeqtkFqchk extends SeqtkOperators("seqtk_fqchk")
