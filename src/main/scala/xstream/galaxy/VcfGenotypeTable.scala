/*
 * Declares the vcf_genotype_table operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfGenotypeTable extends VariantStreams("vcf_genotype_table")
