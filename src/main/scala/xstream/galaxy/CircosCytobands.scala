/*
 * Singleton CircosCytobands, a TableScience built from circos_cytobands, registered in Catalog.
 */
package xstream.galaxy

object CircosCytobands extends TableScience("circos_cytobands")
