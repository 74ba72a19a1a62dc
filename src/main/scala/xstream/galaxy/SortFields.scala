/*
 * Declares the sort_fields operator by giving its name to ExtendedText.
 */
package xstream.galaxy

object SortFields extends ExtendedText("sort_fields")
