/*
 * Singleton RecurringLines, an ExtendedText built from recurring_lines, registered in Catalog.
 */
package xstream.galaxy

object RecurringLines extends ExtendedText("recurring_lines")
