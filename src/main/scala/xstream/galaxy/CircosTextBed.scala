/*
 * Singleton CircosTextBed, a PublicationFormats built from circos_text_bed, registered in Catalog.
 */
package xstream.galaxy

object CircosTextBed extends PublicationFormats("circos_text_bed")
