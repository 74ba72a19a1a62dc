/*
 * Declares the unique_lines operator by giving its name to ExtendedText.
 */
package xstream.galaxy

object UniqueLines extends ExtendedText("unique_lines")
