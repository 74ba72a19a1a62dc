/*
 * Declares the vcf_fix_ploidy operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfFixPloidy extends VariantStreams("vcf_fix_ploidy")
