/*
 * Singleton DrawStackedBarplot, a TabularUtilities built from draw_stacked_barplot, registered in
 * Catalog.
 */
package xstream.galaxy

object DrawStackedBarplot extends TabularUtilities("draw_stacked_barplot")
