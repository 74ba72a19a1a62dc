/*
 * Singleton GrepLines, an ExtendedText built from grep_lines, registered in Catalog.
 */
package xstream.galaxy

object GrepLines extends ExtendedText("grep_lines")
