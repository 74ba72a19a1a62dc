/*
 * Singleton FastqQualityStats, a FastqOperators built from fastq_quality_stats, registered in
 * Catalog.
 */
package xstream.galaxy

object FastqQualityStats extends FastqOperators("fastq_quality_stats")
