/*
 * Declares the tabular_to_fastq operator by giving its name to FastqOperators.
 */
package xstream.galaxy

object TabularToFastq extends FastqOperators("tabular_to_fastq")
