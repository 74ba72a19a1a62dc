/*
 * Singleton CircosKaryotypeLengths, a PublicationFormats built from circos_karyotype_lengths,
 * registered in Catalog.
 */
package xstream.galaxy

object CircosKaryotypeLengths extends PublicationFormats("circos_karyotype_lengths")
