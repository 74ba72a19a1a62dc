/*
 * Declares the vcf_fill_allele_counts operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfFillAlleleCounts extends VariantStreams("vcf_fill_allele_counts")
