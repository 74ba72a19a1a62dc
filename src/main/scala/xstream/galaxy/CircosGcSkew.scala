/*
 * Singleton CircosGcSkew, a TableScience built from circos_gc_skew, registered in Catalog.
 */
package xstream.galaxy

object CircosGcSkew extends TableScience("circos_gc_skew")
