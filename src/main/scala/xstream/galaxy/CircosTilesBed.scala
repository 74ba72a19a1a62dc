/*
 * Singleton CircosTilesBed, a PublicationFormats built from circos_tiles_bed, registered in
 * Catalog.
 */
package xstream.galaxy

object CircosTilesBed extends PublicationFormats("circos_tiles_bed")
