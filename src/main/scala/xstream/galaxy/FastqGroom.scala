/*
 * Singleton FastqGroom, a FastqOperators built from fastq_groom, registered in Catalog.
 */
package xstream.galaxy

object FastqGroom extends FastqOperators("fastq_groom")
