/*
 * Singleton NumericSummary, a TableScience built from numeric_summary, registered in Catalog.
 */
package xstream.galaxy

object NumericSummary extends TableScience("numeric_summary")
