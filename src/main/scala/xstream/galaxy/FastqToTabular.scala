/*
 * Singleton FastqToTabular, a FastqOperators built from fastq_to_tabular, registered in Catalog.
 */
package xstream.galaxy

object FastqToTabular extends FastqOperators("fastq_to_tabular")
