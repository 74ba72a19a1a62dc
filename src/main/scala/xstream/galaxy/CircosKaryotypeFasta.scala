/*
 * Singleton CircosKaryotypeFasta, a PublicationFormats built from circos_karyotype_fasta,
 * registered in Catalog.
 */
package xstream.galaxy

object CircosKaryotypeFasta extends PublicationFormats("circos_karyotype_fasta")
