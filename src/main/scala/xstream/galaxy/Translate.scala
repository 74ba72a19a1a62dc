/*
 * Declares the translate operator by giving its name to ExtendedSequence.
 */
package xstream.galaxy

object Translate extends ExtendedSequence("translate")
