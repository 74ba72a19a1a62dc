/*
 * Declares the vcf_list_samples operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfListSamples extends VariantStreams("vcf_list_samples")
