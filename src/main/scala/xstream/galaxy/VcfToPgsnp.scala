/*
 * Declares the vcf_to_pgsnp operator by giving its name to ExtendedGenomic.
 */
package xstream.galaxy

object VcfToPgsnp extends ExtendedGenomic("vcf_to_pgsnp")
