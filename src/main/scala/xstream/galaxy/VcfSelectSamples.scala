/*
 * Declares the vcf_select_samples operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfSelectSamples extends VariantStreams("vcf_select_samples")
