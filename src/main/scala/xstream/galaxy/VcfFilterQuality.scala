/*
 * Declares the vcf_filter_quality operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfFilterQuality extends VariantStreams("vcf_filter_quality")
