/*
 * Declares the vcf_genotype_dosage operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfGenotypeDosage extends VariantStreams("vcf_genotype_dosage")
