/*
 * Singleton FastqDeinterlace, a FastqOperators built from fastq_deinterlace, registered in
 * Catalog.
 */
package xstream.galaxy

object FastqDeinterlace extends FastqOperators("fastq_deinterlace")
