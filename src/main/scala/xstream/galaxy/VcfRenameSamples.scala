/*
 * Declares the vcf_rename_samples operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfRenameSamples extends VariantStreams("vcf_rename_samples")
