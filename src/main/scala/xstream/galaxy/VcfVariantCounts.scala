/*
 * Declares the vcf_variant_counts operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfVariantCounts extends VariantStreams("vcf_variant_counts")
