/*
 * Declares the vcf_missing_to_ref operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfMissingToRef extends VariantStreams("vcf_missing_to_ref")
