/*
 * Declares the sort_lines operator by giving its name to ExtendedText.
 */
package xstream.galaxy

object SortLines extends ExtendedText("sort_lines")
