/*
 * Singleton CircosTilesGff3, a PublicationFormats built from circos_tiles_gff3, registered in
 * Catalog.
 */
package xstream.galaxy

object CircosTilesGff3 extends PublicationFormats("circos_tiles_gff3")
