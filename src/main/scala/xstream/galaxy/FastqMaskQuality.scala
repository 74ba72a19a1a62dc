/*
 * Singleton FastqMaskQuality, a FastqOperators built from fastq_mask_quality, registered in
 * Catalog.
 */
package xstream.galaxy

object FastqMaskQuality extends FastqOperators("fastq_mask_quality")
