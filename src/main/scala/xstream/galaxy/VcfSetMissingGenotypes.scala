/*
 * Declares the vcf_set_missing_genotypes operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfSetMissingGenotypes extends VariantStreams("vcf_set_missing_genotypes")
