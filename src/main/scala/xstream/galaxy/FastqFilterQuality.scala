/*
 * Singleton FastqFilterQuality, a FastqOperators built from fastq_filter_quality, registered in
 * Catalog.
 */
package xstream.galaxy

object FastqFilterQuality extends FastqOperators("fastq_filter_quality")
