/*
 * Singleton ReplaceTextInColumn, an ExtendedText built from replace_text_in_column, registered in
 * Catalog.
 */
package xstream.galaxy

object ReplaceTextInColumn extends ExtendedText("replace_text_in_column")
