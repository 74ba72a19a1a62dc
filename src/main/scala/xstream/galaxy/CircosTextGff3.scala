/*
 * Singleton CircosTextGff3, a PublicationFormats built from circos_text_gff3, registered in
 * Catalog.
 */
package xstream.galaxy

object CircosTextGff3 extends PublicationFormats("circos_text_gff3")
