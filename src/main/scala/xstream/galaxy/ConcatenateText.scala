/*
 * Singleton ConcatenateText, a ConcatenatedText built from concatenate_text, registered in
 * Catalog.
 */
package xstream.galaxy

object ConcatenateText extends ConcatenatedText("concatenate_text")
