/*
 * Singleton ReplaceTextInLine, an ExtendedText built from replace_text_in_line, registered in
 * Catalog.
 */
package xstream.galaxy

object ReplaceTextInLine extends ExtendedText("replace_text_in_line")
