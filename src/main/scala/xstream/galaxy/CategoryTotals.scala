/*
 * Singleton CategoryTotals, a TableScience built from category_totals, registered in Catalog.
 */
package xstream.galaxy

object CategoryTotals extends TableScience("category_totals")
