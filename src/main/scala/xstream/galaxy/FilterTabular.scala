/*
 * Singleton FilterTabular, a TabularUtilities built from filter_tabular, registered in Catalog.
 */
package xstream.galaxy

object FilterTabular extends TabularUtilities("filter_tabular")
