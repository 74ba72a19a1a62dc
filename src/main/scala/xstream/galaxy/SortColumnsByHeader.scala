/*
 * Declares the sort_columns_by_header operator by giving its name to ExtendedText.
 */
package xstream.galaxy

object SortColumnsByHeader extends ExtendedText("sort_columns_by_header")
