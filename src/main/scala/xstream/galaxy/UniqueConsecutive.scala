/*
 * Declares the unique_consecutive operator by giving its name to ExtendedText.
 */
package xstream.galaxy

object UniqueConsecutive extends ExtendedText("unique_consecutive")
