/*
 * Declares the vcf_remove_annotations operator by giving its name to VariantStreams.
 */
package xstream.galaxy

object VcfRemoveAnnotations extends VariantStreams("vcf_remove_annotations")
